/*
 * Base class for the Robolectric tests. Before each test it grants location permissions, starts an
 * EmergencyServer over the stubs folder on a free port, and points both the saved setting and
 * MainActivity's static URL at that server. It then resets the static call and chat state that
 * earlier tests leave behind. Helpers start activities, follow started intents, read the reply
 * dialog, play the camera and pump the main looper until background replies land. stopServer ends
 * the server after each test.
 */
package hitech.com.safetynetemergency;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import emergencyserver.EmergencyServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in server for each test, points the "url" setting at it and resets the app's
 * static state between tests.
 */
public abstract class AppTestSupport {
    protected EmergencyServer server;
    protected String url;
    protected Application app;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server = new EmergencyServer(new File("stubs"));
        // Port 0 lets the server take any free port, and the returned URL is the address the app
        // must use.
        url = server.start(0);
        prefs().edit().putString(MainActivity.CONNECTION_URL_SETTING_NAME, url).commit();
        // The static copy is set too because tasks read it when they build request URLs, as
        // RegisterConfirmationTask.getUrl does.
        MainActivity.URL_FOR_CONNECTION = url;
        MainActivity.prefs = prefs();
        MainActivity.AppVariantName = "AGUASCALIENTES";
        // An empty CALL_ID means no call has been made yet; the refused-call test checks that it
        // stays empty.
        ChatActivity.CALL_ID = "";
        ChatActivity.SERVER_SOCKET_URL = "";
        ChatActivity.closedCALL_ID = "";
        ChatActivity.oldCALL_ID = "";
        ChatActivity.oldMessages = null;
        CallInformation.latitude = null;
        CallInformation.longitude = null;
        CallInformation.serviceType = "M";
        CallInformation.notes = "";
        // FileProvider keeps its roots across tests, but each test has folders of its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so access checks must be lifted before its map of
        // cached roots can be cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);
    }

    /** Starts MainActivity as the launcher does; its crash handler, which ends the JVM, is put back. */
    protected MainActivity startMain() {
        // The default handler is JVM-wide, so without this restore every later test would run
        // under the handler MainActivity installs during setup.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // mainController is kept so that tests can drive the lifecycle later, for example with
        // pause().resume() to rerun the activity's onResume work.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        return mainController.get();
    }

    protected static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    /** The reply dialog that MainActivity.onMessageReceived shows, once the reply is in. */
    protected static Dialog replyDialog() {
        // The messageField check tells the reply dialog apart from other dialogs, such as the
        // progress dialog a ClientServerTask may show while it runs.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.messageField) != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Starts the activity that the given one started last. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with both class names if the activity started something else.
        // getNextStartedActivity also removes the intent, so each call sees the next one.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands its extras to the new activity, as a real start
        // would.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Plays the camera: writes a width x height picture through the FileProvider URI it was given. */
    protected void takePicture(Activity activity, Intent camera, int width, int height) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Creating the provider from its manifest entry loads the paths it serves, which
        // openOutputStream on the camera URI needs.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("hitech.com.safetynetemergency.fileprovider", PackageManager.GET_META_DATA));
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // EXTRA_OUTPUT holds the URI the activity created for the picture, and the JPEG is written
        // there as a camera app would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK comes with no data intent, as it does when a camera wrote to EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Runs the main looper until the condition holds, as background replies arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds, so a reply that never arrives fails with "timed out" after
        // at most about 500 rounds of idle plus a 20 ms sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs whatever background threads have posted so far, such as
            // onPostExecute, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
