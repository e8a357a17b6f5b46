/*
 * Posts RegisterConfirmInformation as a JSON array to the confirm path of
 * MainActivity.URL_FOR_CONNECTION, and reports the reply to the activity that started it.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;

/**
 * Sends [phone, code] to the server's confirm endpoint.
 */
class RegisterConfirmationTask extends ClientServerTask {

    public RegisterConfirmationTask(Activity activity, String message) {
        super(activity, message);
        // The activity must implement DataReceivedListener, or this cast throws when the task is
        // built.
        dataRecivedListener = (DataReceivedListener) activity;
    }

    @Override
    protected String getUrl() {
        return MainActivity.URL_FOR_CONNECTION + "/confirm";
    }

    @Override
    protected String getJSON() throws Exception {
        return RegisterConfirmInformation.toJSONArray().toString();
    }
}
