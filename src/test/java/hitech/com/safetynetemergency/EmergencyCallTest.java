/*
 * Drives the emergency call flow against the test server. It goes from a main-screen button
 * through the service type, notes and attachment screens to the /create request and the reply
 * dialog. It also covers a refused call and its retry, an unreachable server, three-second long
 * presses, the service type screen's buttons, and the call SendMessageActivity makes on its own.
 * Requests are read from the server's recorded HTTP queue, and fields are identified by their
 * position in the posted JSON array.
 */
package hitech.com.safetynetemergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EmergencyCallTest extends AppTestSupport {

    private RecordedRequest takeRequest(String path) throws InterruptedException {
        // Skips other requests, such as the downloads made at start, until one hits path. Each
        // wait lasts up to 10 s, and a null after that means none came.
        for (RecordedRequest request; (request = server.http.takeRequest(10, TimeUnit.SECONDS)) != null; )
            if (request.getPath().equals(path))
                return request;
        throw new AssertionError("no request to " + path);
    }

    private MainActivity startMainAt(double latitude, double longitude) {
        MainActivity main = startMain();
        MainActivityTest.locate(main, latitude, longitude);
        return main;
    }

    private static void touch(MainActivity main, int index, int action) {
        // This is a synthetic event at (0,0), stamped now. The button tells a tap from a long
        // press by how much looper time passes between its down and up events.
        main.buttons[index].dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, 0, 0));
    }

    @Test
    public void tapLeadsThroughServiceTypeNotesAndAttachmentToTheReply() throws Exception {
        MainActivity main = startMainAt(21.88, -102.29);
        try (OutputStream out = app.openFileOutput("profile.jpg", 0)) {   // a saved profile picture
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The profile date is read back from this setting along with the picture.
        prefs().edit().putString("profileTimeStamp", "2026-12-01T10:00:00Z").commit();
        // UpdateCallInformationFromSettings returns the threads it started, and joining them
        // ensures CallInformation is filled before the asserts.
        for (Thread loading : AttachmentActivity.UpdateCallInformationFromSettings(prefs(), main))
            loading.join();
        assertEquals("image/jpeg", CallInformation.profileType);
        assertEquals("2026-12-01T10:00:00Z", CallInformation.profileDate);
        main.buttons[1].performClick();   // Civil protection: Protección Civil

        // The civil protection tap is GoToSecondStep and Config.secondStep is ServiceTypes, so the
        // list of C types opens.
        ServiceTypeActivity types = next(main, ServiceTypeActivity.class);
        assertEquals("Fuga de gas", types.listData.get(0).Description);
        assertEquals("Incendio", types.listData.get(1).Description);
        assertEquals("Inundación", types.listData.get(2).Description);
        ListView list = types.lstServiceTypes;
        // Row 1 is Incendio, whose code shows up in the /create body as C01.
        list.performItemClick(null, 1, 1);

        NoteActivity notes = next(types, NoteActivity.class);
        notes.notes.setText("Smoke on the second floor");
        notes.goNext.performClick();

        AttachmentActivity attachment = next(notes, AttachmentActivity.class);
        attachment.goNext.performClick();

        // clone() reads a copy of the recorded body, leaving the recorded buffer unread.
        JSONArray call = new JSONArray(takeRequest("/create").getBody().clone().readUtf8());
        // Index 19 holds the chosen service code and index 27 the notes.
        assertEquals("C01", call.getString(19));
        assertEquals("Smoke on the second floor", call.getString(27));
        Dialog reply = replyDialog();
        assertEquals("Your call was received", text(reply, R.id.messageField));
        assertEquals("C5 Aguascalientes", text(reply, R.id.psap));
        assertEquals("Bomberos", text(reply, R.id.agency));
        String callId = text(reply, R.id.callID);
        assertEquals(callId, ChatActivity.CALL_ID);
        // The new call comes first in the saved history, its ID followed by a '|' separator.
        assertTrue(prefs().getString("call_history", "").startsWith(callId + "|"));

        // Pausing and resuming reruns onResume, which must now show the chat and call history menu
        // items because a call exists.
        mainController.pause().resume();
        assertTrue(main.main_menu.findItem(R.id.menu_option_chat).isVisible());
        assertTrue(main.main_menu.findItem(R.id.menu_option_call_history).isVisible());
    }

    @Test
    public void errorReplyShowsFailureAndRetrySendsAgain() throws Exception {
        MainActivity main = startMain();   // no location fix yet: the server refuses the call
        main.buttons[5].performClick();    // Alert: CreateCall

        Dialog failure = replyDialog();
        // A refused call titles the dialog with call_failure and shows the server's message. The
        // call ID is hidden and CALL_ID stays empty.
        assertEquals(main.getString(R.string.call_failure), shadowOf(failure).getTitle().toString());
        assertEquals("The call has no location and can't be routed", text(failure, R.id.messageField));
        assertFalse(shown(failure, R.id.callID));
        assertEquals("", ChatActivity.CALL_ID);

        MainActivityTest.locate(main, 21.88, -102.29);
        failure.findViewById(R.id.retry).performClick();
        // Two /create requests are awaited, the refused one still in the queue and then the retry.
        takeRequest("/create");
        takeRequest("/create");
        Dialog reply = replyDialog();
        // A retry opens a new dialog instead of filling in the failed one.
        assertTrue(reply != failure);
        assertEquals("Your call was received", text(reply, R.id.messageField));
        assertFalse(shown(reply, R.id.retry));
        assertFalse(shown(reply, R.id.psap));      // no PSAP or agency for "S" in the server's table
        assertFalse(shown(reply, R.id.agency));
    }

    @Test
    public void serverDownShowsTheConnectionFailure() throws Exception {
        MainActivity main = startMainAt(21.88, -102.29);
        // With the server stopped, the POST fails inside ClientServerTask, and its [1, message]
        // reply carries OkHttp's "Failed to connect" text.
        server.stop();
        main.buttons[5].performClick();

        Dialog failure = replyDialog();
        assertEquals(main.getString(R.string.call_failure), shadowOf(failure).getTitle().toString());
        assertTrue(text(failure, R.id.messageField).startsWith("Failed to connect"));
    }

    @Test
    public void holdingAButtonThreeSecondsDoesItsLongPress() throws Exception {
        MainActivity main = startMainAt(21.88, -102.29);

        // Three seconds of looper time between the down and up events count as a long press.
        touch(main, 0, MotionEvent.ACTION_DOWN);   // Medical: long press CreateCall
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        touch(main, 0, MotionEvent.ACTION_UP);
        assertEquals("M", new JSONArray(takeRequest("/create").getBody().clone().readUtf8()).getString(19));
        assertEquals("Cruz Roja", text(replyDialog(), R.id.agency));
        // CreateCall stays on the main screen, unlike a tap's second step.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        touch(main, 3, MotionEvent.ACTION_DOWN);   // Security: long press Dial911
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        touch(main, 3, MotionEvent.ACTION_UP);
        Intent dial = shadowOf(main).getNextStartedActivity();
        // Dial911 opens the dialer with tel:911 and does not place the call directly.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:911", dial.getDataString());

        touch(main, 0, MotionEvent.ACTION_DOWN);   // a short tap goes to the second step
        // One second is below the three-second hold, so the up event counts as a tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(main, 0, MotionEvent.ACTION_UP);
        next(main, ServiceTypeActivity.class);

        touch(main, 3, MotionEvent.ACTION_DOWN);   // a touch the system cancels does nothing
        touch(main, 3, MotionEvent.ACTION_CANCEL);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void serviceTypeButtonsGoOnWithTheSelectedTypeOrBack() {
        CallInformation.serviceType = "M";
        ServiceTypeActivity types = start(ServiceTypeActivity.class);
        // goNext takes the list's selected position, so the code at index 2 must become
        // serviceType.
        types.lstServiceTypes.setSelection(2);
        types.goNext.performClick();
        assertEquals(types.listData.get(2).Code, CallInformation.serviceType);
        // After the service type comes the attachment screen, and the list screen finishes itself
        // so that back doesn't return to it.
        next(types, AttachmentActivity.class);
        assertTrue(types.isFinishing());

        ServiceTypeActivity again = start(ServiceTypeActivity.class);
        // goBack only finishes the screen and starts no activity.
        again.goBack.performClick();
        assertTrue(again.isFinishing());
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void sendMessageActivitySendsTheSavedProfile() throws Exception {
        prefs().edit().putString("firstName", "Ana").putString("lastName", "López").putString("phoneNumber", "4491234567").commit();
        CallInformation.latitude = 21.88;
        CallInformation.longitude = -102.29;
        CallInformation.serviceType = "M";

        // The activity calls as soon as it starts, from the saved profile settings and
        // CallInformation, and then starts MainActivity.
        SendMessageActivity send = start(SendMessageActivity.class);
        JSONArray call = new JSONArray(takeRequest("/create").getBody().clone().readUtf8());
        // The profile fields land at index 1 (phone), 20 (first name) and 22 (last name).
        assertEquals("4491234567", call.getString(1));
        assertEquals("Ana", call.getString(20));
        assertEquals("López", call.getString(22));
        assertEquals(MainActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        Dialog reply = replyDialog();
        assertEquals("Cruz Roja", text(reply, R.id.agency));
    }
}
