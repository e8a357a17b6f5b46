package hitech.com.safetynetemergency;

import android.app.Activity;

/**
 * Sends RegisterInformation to the server's register endpoint; the server texts a code to the phone.
 */
class RegisterTask extends ClientServerTask {

    public RegisterTask(Activity activity, String message) {
        super(activity, message);
        dataRecivedListener = (DataReceivedListener) activity;
    }

    @Override
    protected String getUrl() {
        return MainActivity.URL_FOR_CONNECTION + "/register";
    }

    @Override
    protected String getJSON() throws Exception {
        return RegisterInformation.toJSONArray().toString();
    }
}
