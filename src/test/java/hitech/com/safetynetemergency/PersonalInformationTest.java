/*
 * Robolectric tests for the personal-information and emergency-contacts screens. Each test drives
 * the activities through their widgets, then checks what is stored in shared preferences and what
 * reaches the test server. The profile tests fill the form through fillIn, pick a date, a service
 * type and a picture, and then open a fresh screen to see the saved values come back. The
 * registration tests go through registerNewPhone, which grants READ_SMS, installs the SmsInbox
 * provider and returns the open code dialog; the confirmation tests then put the texted code into
 * that inbox, send a wrong code or stop the server. SmsInbox.messages is static and is read by
 * query while a test adds to it, so it is cleared for each registration and only touched under its
 * own lock.
 */
package hitech.com.safetynetemergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalInformationTest extends AppTestSupport {

    /** The phone's SMS inbox (content://sms/inbox): the messages the test puts in it. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Rows are in the column order of query's cursor (_id, address, date, body). The list is
         * static so the test and the provider instance the framework creates share it, and it is
         * guarded by its own monitor.
         */
        static final List<Object[]> messages = new ArrayList<>();

        /**
         * Returning true marks the provider as loaded successfully.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns all stored rows and ignores projection, selection and sort
            // order, so picking the right message is left to the app. In
            // newPhoneIsConfirmedWithTheTextedCode, for example, both the older and the newer
            // message come back.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "date", "body"});
            synchronized (messages) {
                for (Object[] message : messages)
                    cursor.addRow(message);
            }
            return cursor;
        }

        /**
         * The inbox is read-only here: it has no MIME type, inserts return no URI, and deletes and
         * updates report zero rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Starts the screen and fills the four text fields. The phone goes in exactly as typed, so
     * tests can check that its formatting is stripped for storage but kept for display.
     */
    private PersonalInformationActivity fillIn(String phone) {
        PersonalInformationActivity info = start(PersonalInformationActivity.class);
        info.firstName.setText("Ana");
        info.lastName.setText("López");
        info.maternalName.setText("Ruiz");
        info.phoneNumber.setText(phone);
        return info;
    }

    /**
     * Marks the device as already registered with this phone. profileIsSavedAndShownAgain relies
     * on this so that saving the same number sends nothing to the server.
     */
    private void registered(String phone) {
        prefs().edit().putString("phoneNumber", phone).putString("APP_REGISTRATION_ID", "1").commit();
    }

    @Test
    public void profileIsSavedAndShownAgain() throws Exception {
        registered("4491234567");
        // Loads the lookup tables from stubs/datafiles.json into the setting that the service-type
        // spinner is filled from.
        prefs().edit().putString(MainActivity.DATAFILE_SETTING_NAME,
                new JSONArray(new String(java.nio.file.Files.readAllBytes(new File("stubs/datafiles.json").toPath()), "UTF-8")).toString()).commit();
        PersonalInformationActivity info = fillIn("(449) 123-4567");
        assertEquals(4, info.serviceType.getAdapter().getCount());   // blank, then the three active rows
        // Position 3 is the third active row, which the later asserts show is stored as "4" and
        // labelled Transporte de personal.
        info.serviceType.setSelection(3);
        ((android.widget.RadioButton) info.radioButtonGroup.getChildAt(1)).setChecked(true);
        // Clicking the date field opens a DatePickerDialog. updateDate takes a zero-based month,
        // so 2 is March, and the field shows 1985-3-7 with no zero padding.
        info.dob.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1985, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work posted by the confirm click finish before the field
        // is read.
        shadowOf(info.getMainLooper()).idle();
        assertEquals("1985-3-7", info.dateOfBirth.getText().toString());

        info.okButton.performClick();
        assertTrue(info.isFinishing());
        assertEquals(null, server.http.takeRequest(1, TimeUnit.SECONDS));   // same, confirmed phone
        // The stored phone keeps only digits: (449) 123-4567 becomes 4491234567. The field on the
        // next screen still shows the typed form.
        assertEquals("4491234567", prefs().getString("phoneNumber", ""));
        assertEquals("4", prefs().getString("service_type", ""));

        // A new instance must read every value back from preferences, including the checked radio
        // button and the spinner selection.
        PersonalInformationActivity again = start(PersonalInformationActivity.class);
        assertEquals("Ana", again.firstName.getText().toString());
        assertEquals("(449) 123-4567", again.phoneNumber.getText().toString());
        assertEquals(again.radioButtonGroup.getChildAt(1).getId(), again.radioButtonGroup.getCheckedRadioButtonId());
        assertEquals("1985-3-7", again.dateOfBirth.getText().toString());
        assertEquals("Transporte de personal", ((Map.Entry<?, ?>) again.serviceType.getSelectedItem()).getValue());

        // The privacy note label opens the URL from the string resources in a view intent.
        again.findViewById(R.id.lblPrivacyNote).performClick();
        Intent link = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(again.getString(R.string.privacy_note_url), link.getDataString());
    }

    @Test
    public void emptyRequiredFieldsAreRefusedByName() {
        // Phone and maternal name are left blank. The toast lists each missing field by label, one
        // per line, after the prefix and a colon.
        PersonalInformationActivity info = fillIn("");
        info.maternalName.setText("");
        info.okButton.performClick();
        assertEquals(info.getString(R.string.personal_activity_fill_in_required_fields) + ":\nMaternal name\nPhone number",
                ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());
        // Nothing is saved when validation fails.
        assertEquals("", prefs().getString("firstName", ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureFromGalleryOrCameraBecomesProfileJpg() throws Exception {
        // Built through a controller rather than start so the activity can be recreated during the
        // camera step.
        ActivityController<PersonalInformationActivity> controller = Robolectric.buildActivity(PersonalInformationActivity.class).setup();
        PersonalInformationActivity info = controller.get();
        File picked = new File(info.getCacheDir(), "picked.png");
        // Position 1 in the picture menu is the gallery, which is launched wrapped in a chooser;
        // the pick returns the URI of the cache file.
        choose(info, 1);
        Intent chooser = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(info).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The saved picture is scaled so that its longer side is 1024 pixels.
        Bitmap profile = BitmapFactory.decodeStream(info.openFileInput("profile.jpg"));
        assertEquals(1024, Math.max(profile.getWidth(), profile.getHeight()));   // the host's gallery bitmap is square

        // Position 0 in the picture menu is the camera.
        choose(info, 0);
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        controller.recreate();   // the screen is rotated while the camera is open
        // The camera result goes to the recreated activity. A 300x400 shot comes out as 768x1024,
        // the scale that takes the longer side from 400 to 1024 and the shorter from 300 to 768.
        takePicture(controller.get(), camera, 300, 400);
        // Reading through the old instance still works because both instances share the app's
        // files directory.
        profile = BitmapFactory.decodeStream(info.openFileInput("profile.jpg"));
        assertEquals(768, profile.getWidth());
        assertEquals(1024, profile.getHeight());
        assertFalse(prefs().getString("profileTimeStamp", "").isEmpty());
    }

    /**
     * Opens the picture menu and clicks an entry. The menu's list uses the callsListView id, and
     * the item id passed equals the position.
     */
    private static void choose(PersonalInformationActivity info, int position) {
        info.profilePicture.performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.callsListView);
        choices.performItemClick(null, position, position);
    }

    /**
     * The activity started by the latest registerNewPhone call, kept so tests can check that it
     * finishes or cancel it.
     */
    private PersonalInformationActivity registering;

    /**
     * Grants SMS access and installs the inbox before saving a new phone, so the app can read the
     * inbox once the code is texted. It then checks the registration the server receives and
     * returns the dialog once it shows the code panel and not the retry button.
     */
    private Dialog registerNewPhone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        SmsInbox.messages.clear();
        PersonalInformationActivity info = registering = fillIn("449 765 4321");
        info.okButton.performClick();
        // The registration body is a JSON array: index 1 holds the digits-only phone and index 20
        // the first name.
        JSONArray registration = new JSONArray(server.http.takeRequest(10, TimeUnit.SECONDS).getBody().clone().readUtf8());
        assertEquals("4497654321", registration.getString(1));
        assertEquals("Ana", registration.getString(20));
        // The dialog appears only after the request completes, so the test polls for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pnl_code) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shown(dialog, R.id.pnl_code));
        assertFalse(shown(dialog, R.id.retry));
        return dialog;
    }

    @Test
    public void newPhoneIsConfirmedWithTheTextedCode() throws Exception {
        Dialog dialog = registerNewPhone();
        // Takes the text the server sent for this phone and stores it after an older message
        // ending in 0000. The code field must then hold four characters that end the newer body.
        String sms = server.textMessages.poll(10, TimeUnit.SECONDS);
        synchronized (SmsInbox.messages) {
            SmsInbox.messages.add(new Object[]{1, "C5", System.currentTimeMillis() - 60000, "Your confirmation code is 0000"});
            SmsInbox.messages.add(new Object[]{2, "C5", System.currentTimeMillis(), sms});
        }
        waitFor(() -> text(dialog, R.id.confirmation_code).length() == 4);
        assertTrue(sms.endsWith(text(dialog, R.id.confirmation_code)));

        // Confirming sends the phone and code as a two-element JSON array. The registration id is
        // stored once the server accepts the code, and the screen finishes.
        dialog.findViewById(R.id.returnToMain).performClick();
        waitFor(() -> "1".equals(prefs().getString("APP_REGISTRATION_ID", "")));
        assertTrue(registering.isFinishing());
        assertEquals("[\"4497654321\",\"" + text(dialog, R.id.confirmation_code) + "\"]",
                server.http.takeRequest(10, TimeUnit.SECONDS).getBody().clone().readUtf8());
    }

    @Test
    public void failedRegistrationIsSentAgainByRetry() throws Exception {
        PersonalInformationActivity info = fillIn("449 765 4321");
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the registration fails to connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            MainActivity.URL_FOR_CONNECTION = "http://127.0.0.1:" + closed.getLocalPort();
        }
        info.okButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.retry) != null);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertFalse(shown(failed, R.id.pnl_code));

        // Restoring the server address lets the retry reach it.
        MainActivity.URL_FOR_CONNECTION = url;
        failed.findViewById(R.id.retry).performClick();
        // Retry opens a new dialog, so the wait compares against the failed one.
        waitFor(() -> ShadowDialog.getLatestDialog() != failed && ShadowDialog.getLatestDialog().findViewById(R.id.pnl_code) != null);
        assertTrue(shown(ShadowDialog.getLatestDialog(), R.id.pnl_code));   // the texted code is asked for
        // Reaching the code step does not register anything yet: the id stays empty and the screen
        // stays open.
        assertEquals("", prefs().getString("APP_REGISTRATION_ID", ""));
        assertFalse(info.isFinishing());
    }

    @Test
    public void wrongCodeOrServerDownIsShown() throws Exception {
        Dialog dialog = registerNewPhone();
        ((android.widget.EditText) dialog.findViewById(R.id.confirmation_code)).setText("99999");
        dialog.findViewById(R.id.returnToMain).performClick();
        waitFor(() -> text(dialog, R.id.messageField).equals("The confirmation code is not valid"));
        assertEquals("The confirmation code is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("APP_REGISTRATION_ID", ""));

        // With the server stopped, confirming again shows the unable-to-connect message in the
        // same dialog.
        server.stop();
        dialog.findViewById(R.id.returnToMain).performClick();
        String unable = app.getString(R.string.str_unable_to_connect);
        waitFor(() -> text(dialog, R.id.messageField).equals(unable));
        registering.cancelButton.performClick();   // ends the SMS watcher
    }

    @Test
    public void emergencyContactsAreSavedCleanAndShownFormatted() {
        EmergencyContactsActivity contacts = start(EmergencyContactsActivity.class);
        // The fifth label is the contact string followed by " 5".
        assertEquals(app.getString(R.string.contact) + " 5", ((android.widget.TextView) contacts.findViewById(R.id.lblContact5)).getText().toString());
        contacts.contact1name.setText("Luis");
        contacts.contact1phone.setText("(449) 111-2233");
        contacts.contact5name.setText("Eva");
        contacts.contact5phone.setText("+52 449 555 0000");
        contacts.okButton.performClick();
        assertTrue(contacts.isFinishing());
        // Stored phones keep only digits and a leading plus: (449) 111-2233 becomes 4491112233,
        // and +52 449 555 0000 becomes +524495550000.
        assertEquals("4491112233", prefs().getString("contact1_phone", ""));
        assertEquals("+524495550000", prefs().getString("contact5_phone", ""));
        // Saving also copies the names into RegisterInformation's static fields.
        assertEquals("Eva", RegisterInformation.contact5Name);

        EmergencyContactsActivity again = start(EmergencyContactsActivity.class);
        assertEquals("Luis", again.contact1name.getText().toString());
        // The stored digits are formatted again for display.
        assertEquals("(449) 111-2233", again.contact1phone.getText().toString());
        again.contact1name.setText("Pedro");
        // Cancel finishes without saving, so the edited name is not stored.
        again.cancelButton.performClick();
        assertTrue(again.isFinishing());
        assertEquals("Luis", prefs().getString("contact1_name", ""));
    }
}
