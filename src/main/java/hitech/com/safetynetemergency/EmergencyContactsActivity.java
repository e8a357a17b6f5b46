/*
 * Edits five emergency contacts, each a name, phone and email, kept in the private
 * "safetynetEmergency" preferences under the contactN_* keys. onCreate binds the fifteen fields,
 * makes the panels for contacts 3 to 5 and the email rows for contacts 1 and 2 visible, fills
 * every field from preferences and wires both buttons to one listener. On OK the listener writes
 * each field back to preferences and copies it into RegisterInformation's static fields before
 * finishing. Cancel finishes without writing anything. Phones are shown as formatted by
 * Tools.formatPhoneNumber and stored as cleaned up by Tools.cleanupPhoneNumber.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EmergencyContactsActivity extends Activity {

    /**
     * Set to this in onCreate; the button listener and the Tools phone calls use it as their
     * Context.
     */
    EmergencyContactsActivity self = null;

    Button cancelButton;
    Button okButton;

    /**
     * Preference keys for the five contacts. Each contact has a name, phone and email key,
     * numbered 1 to 5 to match the field groups below.
     */
    public static final String SHARED_PREFERENCES_CONTACT1_NAME = "contact1_name";
    public static final String SHARED_PREFERENCES_CONTACT1_PHONE = "contact1_phone";
    public static final String SHARED_PREFERENCES_CONTACT1_EMAIL = "contact1_email";

    public static final String SHARED_PREFERENCES_CONTACT2_NAME = "contact2_name";
    public static final String SHARED_PREFERENCES_CONTACT2_PHONE = "contact2_phone";
    public static final String SHARED_PREFERENCES_CONTACT2_EMAIL = "contact2_email";

    public static final String SHARED_PREFERENCES_CONTACT3_NAME = "contact3_name";
    public static final String SHARED_PREFERENCES_CONTACT3_PHONE = "contact3_phone";
    public static final String SHARED_PREFERENCES_CONTACT3_EMAIL = "contact3_email";

    public static final String SHARED_PREFERENCES_CONTACT4_NAME = "contact4_name";
    public static final String SHARED_PREFERENCES_CONTACT4_PHONE = "contact4_phone";
    public static final String SHARED_PREFERENCES_CONTACT4_EMAIL = "contact4_email";

    public static final String SHARED_PREFERENCES_CONTACT5_NAME = "contact5_name";
    public static final String SHARED_PREFERENCES_CONTACT5_PHONE = "contact5_phone";
    public static final String SHARED_PREFERENCES_CONTACT5_EMAIL = "contact5_email";

    /**
     * Each field is filled from its matching key in onCreate and written back to that key on OK.
     */
    EditText contact1name;
    EditText contact1phone;
    EditText contact1email;

    EditText contact2name;
    EditText contact2phone;
    EditText contact2email;

    EditText contact3name;
    EditText contact3phone;
    EditText contact3email;

    EditText contact4name;
    EditText contact4phone;
    EditText contact4email;

    EditText contact5name;
    EditText contact5phone;
    EditText contact5email;

    /**
     * Opened in onCreate on the "safetynetEmergency" file, the same file ExceptionLogger reads its
     * server URL from.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.emergency_contacts_layout);

        self = this;

        // MODE_PRIVATE limits the file to this app. Any other code that opens the same name sees
        // these contact keys.
        prefs = getSharedPreferences("safetynetEmergency", MODE_PRIVATE);

        contact1name = findViewById(R.id.contact1Name);
        contact1phone = findViewById(R.id.contact1Phone);
        contact1email = findViewById(R.id.contact1Email);

        contact2name = findViewById(R.id.contact2Name);
        contact2phone = findViewById(R.id.contact2Phone);
        contact2email = findViewById(R.id.contact2Email);
        
        contact3name = findViewById(R.id.contact3Name);
        contact3phone = findViewById(R.id.contact3Phone);
        contact3email = findViewById(R.id.contact3Email);

        contact4name = findViewById(R.id.contact4Name);
        contact4phone = findViewById(R.id.contact4Phone);
        contact4email = findViewById(R.id.contact4Email);

        contact5name = findViewById(R.id.contact5Name);
        contact5phone = findViewById(R.id.contact5Phone);
        contact5email = findViewById(R.id.contact5Email);

        // These panels are forced visible whatever visibility the layout gives them, so all five
        // contacts and the first two email rows can be edited.
        LinearLayout contact3panel = findViewById(R.id.pnlContact3);
        contact3panel.setVisibility(View.VISIBLE);

        LinearLayout contact4panel = findViewById(R.id.pnlContact4);
        contact4panel.setVisibility(View.VISIBLE);

        LinearLayout contact5panel = findViewById(R.id.pnlContact5);
        contact5panel.setVisibility(View.VISIBLE);

        LinearLayout contact1emailPanel = findViewById(R.id.pnlContact1Email);
        contact1emailPanel.setVisibility(View.VISIBLE);

        LinearLayout contact2emailPanel = findViewById(R.id.pnlContact2Email);
        contact2emailPanel.setVisibility(View.VISIBLE);

        // One shared delegate goes on all fifteen fields, so each field is announced through its
        // content description.
        setAccessibilityDelegates(new View[]{
                contact1name,
                contact1phone,
                contact1email,
                contact2name,
                contact2phone,
                contact2email,
                contact3name,
                contact3phone,
                contact3email,
                contact4name,
                contact4phone,
                contact4email,
                contact5name,
                contact5phone,
                contact5email
        });

        // A missing key loads as an empty string, so a first run shows empty fields.
        contact1name.setText(prefs.getString(SHARED_PREFERENCES_CONTACT1_NAME, ""));
        contact2name.setText(prefs.getString(SHARED_PREFERENCES_CONTACT2_NAME, ""));
        contact3name.setText(prefs.getString(SHARED_PREFERENCES_CONTACT3_NAME, ""));
        contact4name.setText(prefs.getString(SHARED_PREFERENCES_CONTACT4_NAME, ""));
        contact5name.setText(prefs.getString(SHARED_PREFERENCES_CONTACT5_NAME, ""));

        contact1email.setText(prefs.getString(SHARED_PREFERENCES_CONTACT1_EMAIL, ""));
        contact2email.setText(prefs.getString(SHARED_PREFERENCES_CONTACT2_EMAIL, ""));
        contact3email.setText(prefs.getString(SHARED_PREFERENCES_CONTACT3_EMAIL, ""));
        contact4email.setText(prefs.getString(SHARED_PREFERENCES_CONTACT4_EMAIL, ""));
        contact5email.setText(prefs.getString(SHARED_PREFERENCES_CONTACT5_EMAIL, ""));

        // Stored phones are in cleaned-up form. formatPhoneNumber turns them into the display
        // form, and OK reverses this through cleanupPhoneNumber.
        contact1phone.setText(Tools.formatPhoneNumber(prefs.getString(SHARED_PREFERENCES_CONTACT1_PHONE, ""), self));
        contact2phone.setText(Tools.formatPhoneNumber(prefs.getString(SHARED_PREFERENCES_CONTACT2_PHONE, ""), self));
        contact3phone.setText(Tools.formatPhoneNumber(prefs.getString(SHARED_PREFERENCES_CONTACT3_PHONE, ""), self));
        contact4phone.setText(Tools.formatPhoneNumber(prefs.getString(SHARED_PREFERENCES_CONTACT4_PHONE, ""), self));
        contact5phone.setText(Tools.formatPhoneNumber(prefs.getString(SHARED_PREFERENCES_CONTACT5_PHONE, ""), self));

        MainActivity.showApplicationLogo(self);

        // Appends the contact number to each of the labels lblContact1 to lblContact5; see
        // FixLabel.
        for (int i=1; i<=5; i++)
            FixLabel("lblContact", i);

        okButton = findViewById(R.id.okButton);
        cancelButton = findViewById(R.id.cancelButton);

        // Both buttons share one listener, which tells them apart by view id.
        okButton.setOnClickListener(onButtonClickedListener);
        cancelButton.setOnClickListener(onButtonClickedListener);
    }

    /**
     * Looks up the view whose resource name is labelName followed by cnt, then appends a space and
     * cnt to its text. For example, for "lblContact" and 3, a label reading "Contact" becomes
     * "Contact 3". The id must exist in this layout: getIdentifier returns 0 for an unknown name,
     * and findViewById then finds no view. setContentView inflates the layout again in each
     * onCreate, so the number is added once per creation.
     */
    protected void FixLabel(String labelName, int cnt) {
        String identifierName = labelName + cnt;
        TextView label = findViewById(getResources().getIdentifier(identifierName, "id", getPackageName()));
        String txt =  label.getText().toString() + " " + cnt;
        label.setText(txt);
    }

    /**
     * The logo is shown again on every return to the foreground, not only at creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.showApplicationLogo(this);
    }

    /**
     * Builds a single delegate and sets it on each given view. When a node's text is exactly
     * "Required", the node text becomes the content description plus that word; a description of
     * "Name" gives "Name, Required". Otherwise the text is replaced by the content description
     * alone, so what the user typed is not part of the node text.
     */
    private void setAccessibilityDelegates(View[] views) {
        View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
            public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                // The default node is filled first, so getText and getContentDescription hold the
                // view's values before they are rewritten.
                super.onInitializeAccessibilityNodeInfo(v, info);

                if (TextUtils.equals(info.getText(), "Required"))
                    info.setText(info.getContentDescription() + ", " + info.getText());
                else
                    info.setText(info.getContentDescription());
            }
        };

        for (View view : views)
            view.setAccessibilityDelegate(accessibilityDelegate);
    }

    /**
     * Only finishes this activity, returning to whichever screen is beneath it; it starts nothing
     * itself.
     */
    private void GoBackToPersonalInformationActivity() {
        finish();
    }

    private final View.OnClickListener onButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.okButton: {
                    // Each key gets its own editor and apply(). apply() updates the in-memory
                    // preferences at once and saves to disk in the background, so later reads of
                    // prefs see the new values immediately.
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT1_NAME, contact1name.getText().toString()).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT2_NAME, contact2name.getText().toString()).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT3_NAME, contact3name.getText().toString()).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT4_NAME, contact4name.getText().toString()).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT5_NAME, contact5name.getText().toString()).apply();

                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT1_EMAIL, contact1email.getText().toString()).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT2_EMAIL, contact2email.getText().toString()).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT3_EMAIL, contact3email.getText().toString()).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT4_EMAIL, contact4email.getText().toString()).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT5_EMAIL, contact5email.getText().toString()).apply();

                    // Phones are cleaned up before saving, matching the formatting applied when
                    // they are loaded.
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT1_PHONE, Tools.cleanupPhoneNumber(contact1phone.getText().toString(), self)).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT2_PHONE, Tools.cleanupPhoneNumber(contact2phone.getText().toString(), self)).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT3_PHONE, Tools.cleanupPhoneNumber(contact3phone.getText().toString(), self)).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT4_PHONE, Tools.cleanupPhoneNumber(contact4phone.getText().toString(), self)).apply();
                    prefs.edit().putString(SHARED_PREFERENCES_CONTACT5_PHONE, Tools.cleanupPhoneNumber(contact5phone.getText().toString(), self)).apply();

                    // RegisterInformation receives the field text as shown, so its phone values
                    // keep the display formatting rather than the cleaned-up form saved above.
                    RegisterInformation.contact1Name = contact1name.getText().toString();
                    RegisterInformation.contact1Phone = contact1phone.getText().toString();
                    RegisterInformation.contact1Email = contact1email.getText().toString();

                    RegisterInformation.contact2Name = contact2name.getText().toString();
                    RegisterInformation.contact2Phone = contact2phone.getText().toString();
                    RegisterInformation.contact2Email = contact2email.getText().toString();

                    RegisterInformation.contact3Name = contact3name.getText().toString();
                    RegisterInformation.contact3Phone = contact3phone.getText().toString();
                    RegisterInformation.contact3Email = contact3email.getText().toString();

                    RegisterInformation.contact4Name = contact4name.getText().toString();
                    RegisterInformation.contact4Phone = contact4phone.getText().toString();
                    RegisterInformation.contact4Email = contact4email.getText().toString();

                    RegisterInformation.contact5Name = contact5name.getText().toString();
                    RegisterInformation.contact5Phone = contact5phone.getText().toString();
                    RegisterInformation.contact5Email = contact5email.getText().toString();

                    GoBackToPersonalInformationActivity();
                }
                    break;

                // Cancel leaves preferences and RegisterInformation untouched, so any edits on
                // screen are dropped.
                case R.id.cancelButton:
                    GoBackToPersonalInformationActivity();
                    break;
            }
        }
    };
}
