/*
 * Robolectric tests for the remaining screens: the voice note, the picture attachment, the call
 * history, the taxi list, the password-guarded settings and the more-info link. Each test starts
 * its activity through the shared support class and clicks its widgets. It then checks view
 * visibility, started intents, toasts, CallInformation's static fields and the stored preferences.
 * The note and attachment tests carry on to the next step of the flow, and the attachment test
 * also takes the request it causes at the test server.
 */
package hitech.com.safetynetemergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {

    @Test
    public void voiceNoteIsRecordedPlayedAndAttached() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source is reported with a 1000 ms duration and no preparation delay, so
        // playback can start in the host.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        NoteActivity note = start(NoteActivity.class);
        // The recording panel stays hidden until recording starts.
        assertEquals(View.GONE, note.findViewById(R.id.pnlAudioRecording).getVisibility());

        // Record, pause and play share one panel. Recording swaps Record for Pause, and pausing
        // shows Play. While playing, Play is hidden and Pause stops playback, which its content
        // description names.
        note.btnRecord.performClick();
        assertEquals(View.VISIBLE, note.btnPause.getVisibility());
        assertEquals(View.GONE, note.btnRecord.getVisibility());
        note.btnPause.performClick();
        assertEquals(View.VISIBLE, note.btnPlay.getVisibility());
        note.btnPlay.performClick();
        assertEquals(View.GONE, note.btnPlay.getVisibility());
        assertEquals(note.getString(R.string.stop_playing_recorded_note), note.btnPause.getContentDescription());
        note.btnPause.performClick();
        assertEquals(View.VISIBLE, note.btnPlay.getVisibility());

        // Moving on saves the recording off the main thread, so the test waits until
        // CallInformation holds its type.
        note.goNext.performClick();
        waitFor(() -> "audio/3gpp".equals(CallInformation.audioType));
        assertTrue(new File(CallInformation.audioName).getName().startsWith("voice_recording"));
        next(note, AttachmentActivity.class);
    }

    @Test
    public void recordingWithoutPermissionIsRefused() {
        // RECORD_AUDIO is not granted here, so Record asks for it instead of starting.
        NoteActivity note = start(NoteActivity.class);
        note.btnRecord.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(note).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered to the activity directly. A toast follows, and the Record button
        // stays visible.
        note.onRequestPermissionsResult(123, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(note.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, note.btnRecord.getVisibility());
    }

    /**
     * The attachment menu has exactly two entries, camera at 0 and gallery at 1. This returns the
     * intent that the chosen entry starts for a result.
     */
    private static Intent choose(AttachmentActivity attachment, int position) {
        attachment.addAttachment.performClick();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.callsListView);
        assertEquals(2, choices.getAdapter().getCount());
        choices.performItemClick(null, position, position);
        return shadowOf(attachment).getNextStartedActivityForResult().intent;
    }

    /**
     * Reads the bitmap currently displayed in the attachment view.
     */
    private static Bitmap shown(AttachmentActivity attachment) {
        return ((BitmapDrawable) attachment.attachment.getDrawable()).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void attachedPictureIsResizedRotatedAndSent() throws Exception {
        // The image is cleared first so the later length check sees only what this test attaches.
        CallInformation.image = null;
        ActivityController<AttachmentActivity> controller = Robolectric.buildActivity(AttachmentActivity.class).setup();
        AttachmentActivity attachment = controller.get();
        Intent gallery = choose(attachment, 1);
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        shadowOf(attachment).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        // The gallery image is scaled so that its longer side is 1024.
        assertEquals(1024, Math.max(shown(attachment).getWidth(), shown(attachment).getHeight()));

        Intent camera = choose(attachment, 0);
        controller.recreate();   // the screen is rotated while the camera is open
        attachment = controller.get();
        // A 400x300 camera shot is scaled to 1024x768, keeping the longer side at 1024.
        takePicture(attachment, camera, 400, 300);
        assertEquals(1024, shown(attachment).getWidth());
        assertEquals(768, shown(attachment).getHeight());

        // Each rotation swaps width and height. Left, right, right is one quarter turn overall,
        // which leaves 768x1024.
        attachment.btnRotateLeft.performClick();
        assertEquals(768, shown(attachment).getWidth());
        attachment.btnRotateRight.performClick();
        attachment.btnRotateRight.performClick();
        assertEquals(768, shown(attachment).getWidth());
        assertEquals(1024, shown(attachment).getHeight());

        // Moving on stores the picture as JPEG data in CallInformation, hides the button and sends
        // a request, which the last line takes from the test server.
        attachment.goNext.performClick();
        assertEquals("image/jpeg", CallInformation.imageType);
        assertTrue(CallInformation.image.length() > 100);
        assertEquals(View.GONE, attachment.goNext.getVisibility());
        server.http.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void callHistoryListsCallsAndIsClearedAfterConfirming() {
        // Each stored line is CallId|time. The line without the separator is skipped, so two
        // entries remain in their stored order.
        prefs().edit().putString("call_history", "B-2|17/12/2026 10:05\nnot a call\nA-1|16/12/2026 09:00\n").commit();
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_option_call_history);
        CallHistoryActivity history = next(main, CallHistoryActivity.class);
        assertEquals(2, history.lstCallHistory.getAdapter().getCount());
        View first = history.lstCallHistory.getAdapter().getView(0, null, new FrameLayout(history));
        assertEquals("B-2", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("17/12/2026 10:05", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("A-1", history.listData.get(1).CallId);

        // Clearing needs the confirmation dialog. After the click, the looper is idled so the list
        // and preference updates have run.
        shadowOf(history).clickMenuItem(R.id.action_clear_call_history);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(history.getMainLooper()).idle();
        assertEquals(0, history.lstCallHistory.getAdapter().getCount());
        // The history is stored as an empty string rather than removed.
        assertEquals("", prefs().getString("call_history", null));

        // An empty history still shows one placeholder row with an empty second line.
        CallHistoryActivity empty = start(CallHistoryActivity.class);
        View placeholder = empty.lstCallHistory.getAdapter().getView(0, null, new FrameLayout(empty));
        assertEquals("No calls recorded", ((TextView) placeholder.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("", ((TextView) placeholder.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void taxiServiceDialsItsNumbersInTurn() {
        CallTaxiActivity taxi = start(CallTaxiActivity.class);
        // The first list row shows only the service name.
        assertEquals(2, taxi.lstServices.getAdapter().getCount());
        View row = taxi.lstServices.getAdapter().getView(0, null, new FrameLayout(taxi));
        assertEquals("Radio Taxi Centro", ((TextView) row).getText().toString());
        // The first pick of row 0 dials 4491000002, and the pick on a new instance dials
        // 4491000001, so which number comes next is kept across instances.
        taxi.lstServices.performItemClick(null, 0, 0);
        assertEquals("tel:4491000002", shadowOf(taxi).getNextStartedActivity().getDataString());
        assertTrue(taxi.isFinishing());

        CallTaxiActivity again = start(CallTaxiActivity.class);
        again.lstServices.performItemClick(null, 0, 0);
        Intent dial = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4491000001", dial.getDataString());
    }

    /**
     * Opens the settings password dialog from the menu, types the password and presses OK.
     */
    private Dialog passwordDialog(MainActivity main, String password) {
        shadowOf(main).clickMenuItem(R.id.menu_option_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.okButton).performClick();
        return dialog;
    }

    @Test
    public void settingsNeedThePasswordAndOkStoresTheUrl() {
        MainActivity main = startMain();
        Dialog wrong = passwordDialog(main, "guess");
        // A wrong password shows the invalid label and starts no activity.
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.lblInvalidPassword).getVisibility());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        passwordDialog(main, "SETTINGS_PASSWORD_PLACEHOLDER");
        SettingsActivity settings = next(main, SettingsActivity.class);
        assertEquals(url, settings.urlTE.getText().toString());
        // Seeds a registration id and lookup tables so the test can see what Cancel keeps and what
        // OK removes.
        prefs().edit().putString("APP_REGISTRATION_ID", "1").putString(MainActivity.DATAFILE_SETTING_NAME, "[{}]").commit();
        settings.urlTE.setText("http://127.0.0.1:1");
        // Cancel finishes without storing the edited URL and leaves the registration in place.
        settings.cancelButton.performClick();
        assertTrue(settings.isFinishing());
        assertEquals(url, prefs().getString("url", ""));
        assertEquals("1", prefs().getString("APP_REGISTRATION_ID", ""));

        SettingsActivity again = start(SettingsActivity.class);
        again.urlTE.setText("http://127.0.0.1:1");
        // OK stores the URL in preferences and in MainActivity's static field, and removes the
        // registration id, the lookup tables and the fence setting.
        again.okButton.performClick();
        assertTrue(again.isFinishing());
        assertEquals("http://127.0.0.1:1", prefs().getString("url", ""));
        assertEquals("http://127.0.0.1:1", MainActivity.URL_FOR_CONNECTION);
        assertFalse(prefs().contains("APP_REGISTRATION_ID"));
        assertFalse(prefs().contains(MainActivity.DATAFILE_SETTING_NAME));
        assertFalse(prefs().contains(MainActivity.GEOFENCE_SETTING_NAME));
    }

    @Test
    public void moreInfoOpensTheVideo() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_option_icon_more_info);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().startsWith("https://www.youtube.com/"));
    }
}
