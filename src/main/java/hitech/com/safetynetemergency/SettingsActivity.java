/*
 * Lets the user edit the server URL. OK saves the text, resets the cached data-file list, check
 * time and version, and updates MainActivity.URL_FOR_CONNECTION so later requests use the new
 * server. It then removes stored registration and geofence keys through ClearRegistration and
 * closes; Cancel only closes.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SettingsActivity extends Activity {

    EditText urlTE;
    Button okButton, cancelButton;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        // Shares MainActivity's static preferences, so MainActivity must have set them before this
        // screen opens.
        prefs = MainActivity.prefs;

        urlTE = findViewById(R.id.urlTE);
        // Suggestions are turned off so the keyboard does not alter a typed URL.
        urlTE.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // This default appears only when no URL has been saved.
        urlTE.setText(prefs.getString(MainActivity.CONNECTION_URL_SETTING_NAME, "http://emergency-server.example:49165"));

        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);

        okButton.setOnClickListener(onButtonClickedListener);
        cancelButton.setOnClickListener(onButtonClickedListener);

        MainActivity.showApplicationLogo(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.showApplicationLogo(this);
    }

    private View.OnClickListener onButtonClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.okButton:
                    prefs.edit().putString(MainActivity.CONNECTION_URL_SETTING_NAME, urlTE.getText().toString()).apply();

                    // The data file is reset to an empty JSON array, the check time to 0 and the
                    // version to empty. ClearRegistration below then removes these same keys from
                    // the "safetynetEmergency" preferences.
                    prefs.edit().putString(MainActivity.DATAFILE_SETTING_NAME, "[]").apply();
                    prefs.edit().putLong(MainActivity.DATAFILES_CHECK_TIME_SETTING_NAME, 0).apply();
                    prefs.edit().putString(MainActivity.DATAFILES_VERSION_SETTING_NAME, "").apply();

                    MainActivity.URL_FOR_CONNECTION = urlTE.getText().toString();

                    ClearRegistration();

                    GoBackToMainActivity();

                    break;
                case R.id.cancelButton:
                    GoBackToMainActivity();
                    break;
            }
        }

    };

    /**
     * finish returns to whichever screen opened settings instead of starting MainActivity again.
     */
    private void GoBackToMainActivity() {

        finish();
    }

    public void ClearRegistration() {
        // Each key is removed in its own apply, which writes to disk asynchronously.
        SharedPreferences prefs = getSharedPreferences("safetynetEmergency", MODE_PRIVATE);
        prefs.edit().remove("APP_REGISTRATION_ID").apply();
        prefs.edit().remove(MainActivity.DATAFILES_CHECK_TIME_SETTING_NAME).apply();
        prefs.edit().remove(MainActivity.DATAFILE_SETTING_NAME).apply();
        prefs.edit().remove(MainActivity.DATAFILES_VERSION_SETTING_NAME).apply();
        prefs.edit().remove(MainActivity.GEOFENCE_CHECK_TIME_SETTING_NAME).apply();
        prefs.edit().remove(MainActivity.GEOFENCE_SETTING_NAME).apply();
    }

}
