/*
 * Runs one JSON POST off the UI thread and delivers the parsed reply array on it. Subclasses
 * supply the URL and body. doInBackground builds and executes the request through one shared
 * OkHttpClient, and onPostExecute closes the optional progress dialog before calling
 * dataRecivedListener, which a subclass must set before execute.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import org.json.JSONArray;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts getJSON() to getUrl() and hands the reply array to dataRecivedListener on the UI thread.
 * A failure is handed on as [1, the exception's message].
 */
abstract class ClientServerTask extends AsyncTask<String, Void, JSONArray> {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * A single static client serves every task, so all requests share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    protected DataReceivedListener dataRecivedListener;
    private ProgressDialog progressDialog;

    public ClientServerTask(Activity activity, String message) {
        // With a null or empty message no dialog is shown and progressDialog stays null, which
        // onPostExecute checks.
        if (message != null && !message.isEmpty())
            progressDialog = ProgressDialog.show(activity, null, message, true);
    }

    protected abstract String getUrl();

    protected abstract String getJSON() throws Exception;

    @Override
    protected JSONArray doInBackground(String... params) {
        try {
            Request request = new Request.Builder()
                    .url(getUrl())
                    .post(RequestBody.create(getJSON(), JSON))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                return new JSONArray(response.body().string());
            }
        } catch (Exception e) {
            // Any failure, including getJSON throwing or a reply body that isn't a JSON array,
            // becomes [1, message]. For example, an unreachable server yields a message starting
            // "Failed to connect", which the tests expect to see in the dialog.
            return new JSONArray().put(1).put(e.getMessage());
        }
    }

    @Override
    protected void onPostExecute(JSONArray result) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        dataRecivedListener.DataReceived(result);
    }
}
