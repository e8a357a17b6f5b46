/*
 * Copies the saved user profile and emergency contacts from preferences into the static
 * CallInformation fields, blanks the vehicle and job fields, and starts a RequestTask that sends
 * them. The task runs asynchronously, so MainActivity is started right away without waiting for a
 * reply. When the reply arrives, DataReceived builds a dialog on the main thread. A status of 0 in
 * the first slot fills in the message, call ID, PSAP and agency from slots 1 to 4; any other
 * status shows the failure title.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class SendMessageActivity extends Activity implements DataReceivedListener {
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.last_screen);
        prefs = getSharedPreferences("safetynetEmergency", MODE_PRIVATE);

        CallInformation.employee = prefs.getString("employee", "");
        CallInformation.firstName = prefs.getString("firstName", "");
        CallInformation.middleName = prefs.getString("middleName", "");
        CallInformation.lastName = prefs.getString("lastName", "");
        CallInformation.maternalName = prefs.getString("maternalName", "");
        CallInformation.devicePhoneNumber = prefs.getString("phoneNumber", "");
        CallInformation.email = prefs.getString("mail", "");

        // Built as year-month-day with month and day padded to two digits, so month 3 becomes
        // "03"; absent keys fall back to year 1900, month 1 and day 1.
        CallInformation.dateOfBirth =prefs.getInt("year", 1900)
                + "-"+ String.format("%02d",prefs.getInt("month", 1))+
                "-"+ String.format("%02d",prefs.getInt("day", 1));
        int genderID = prefs.getInt("gender", 2);
        // Only 0 and 1 map to M and F; the default 2 and any other stored value give O.
        CallInformation.sex = genderID == 0 ? "M" : (genderID == 1 ? "F" : "O"); // 0 = M, 1 = F, 2 - O;

        CallInformation.contact1Name = prefs.getString("contact1_name", "");
        CallInformation.contact2Name = prefs.getString("contact2_name", "");
        CallInformation.contact3Name = prefs.getString("contact3_name", "");
        CallInformation.contact4Name = prefs.getString("contact4_name", "");
        CallInformation.contact5Name = prefs.getString("contact5_name", "");

        CallInformation.contact1Phone = prefs.getString("contact1_phone", "");
        CallInformation.contact2Phone = prefs.getString("contact2_phone", "");
        CallInformation.contact3Phone = prefs.getString("contact3_phone", "");
        CallInformation.contact4Phone = prefs.getString("contact4_phone", "");
        CallInformation.contact5Phone = prefs.getString("contact5_phone", "");

        // CallInformation fields are static, so these are cleared to keep values from an earlier
        // report out of this one.
        CallInformation.vehiclePlate= "";
        CallInformation.vehicleState= "";
        CallInformation.vehicleVIN= "";
        CallInformation.vehicleYear= "";
        CallInformation.vehicleMake= "";
        CallInformation.vehicleModel= "";
        CallInformation.vehicleColor= "";
        CallInformation.companyName= "";
        CallInformation.jobTitle= "";

        CallInformation.protocolVersion = "1";

        // The task is given this activity as its DataReceivedListener, so the reply comes back to
        // DataReceived below.
        RequestTask request = new RequestTask(SendMessageActivity.this, "");
        request.execute("");
        // This activity is not finished here, so it remains the task's listener while MainActivity
        // is in front.
        GoBackToMainActivity();
    }

    private void GoBackToMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void DataReceived(final JSONArray message) {
        // The reply may arrive off the UI thread; posting to the main looper keeps all view and
        // dialog work on that thread.
        Handler uiHanler = new Handler(Looper.getMainLooper());
        uiHanler.post(new Runnable(){

            @Override
            public void run() {

                Dialog dialog = new Dialog(SendMessageActivity.this);
                dialog.setTitle(getResources().getString(R.string.call_received));
                dialog.setContentView(R.layout.message_recieved);

                TextView mess = dialog.findViewById(R.id.messageField);
                TextView callID = dialog.findViewById(R.id.callID);
                TextView psap = dialog.findViewById(R.id.psap);
                TextView agency = dialog.findViewById(R.id.agency);
                // A JSONException, such as a reply shorter than five entries, stops the filling
                // part way, and the dialog is still shown.
                try {
                    if (message.getInt(0) == 0) {
                        mess.setText(message.getString(1));
                        callID.setText(message.getString(2));
                        psap.setText(message.getString(3));
                        agency.setText(message.getString(4));
                    }
                    else
                        dialog.setTitle(getResources().getString(R.string.call_failure));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.show();

            }
        });

    }
}
