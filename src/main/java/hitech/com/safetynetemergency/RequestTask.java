/*
 * Supplies ClientServerTask with the server's create address and with a body made from
 * CallInformation.toJSONArray.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Asynchronous task that sends the call information to the
 * server's create endpoint.
 */
class RequestTask extends ClientServerTask {

    public RequestTask(Activity activity, String message) {
        super(activity, message);
        // The cast fails with ClassCastException unless the passed activity implements
        // DataReceivedListener.
        dataRecivedListener = (DataReceivedListener) activity;
    }

    @Override
    protected String getUrl() {
        // Reads the static URL on each call, so a server changed in settings applies to later
        // tasks.
        return MainActivity.URL_FOR_CONNECTION + "/create";
    }

    @Override
    protected String getJSON() {
        JSONArray json = null;
        try {
            json = CallInformation.toJSONArray();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }
}
