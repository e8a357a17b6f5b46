package hitech.com.safetynetemergency;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import emergencyserver.EmergencyServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: the "url" setting points at -Durl=..., or at the stand-in
 * server of stubs/ started here; MainActivity is launched with a location fix in the service area,
 * and what the main screen shows is saved as a PNG (-Dscreenshot=..., target/main-screen.png).
 * Not run by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        EmergencyServer server = null;
        if (url == null || url.isEmpty()) {
            server = new EmergencyServer(new File("stubs"));
            url = server.start(0);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE)
                .edit().putString(MainActivity.CONNECTION_URL_SETTING_NAME, url).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(handler);

        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(lm.getBestProvider(new Criteria(), false));
        location.setLatitude(21.8818);
        location.setLongitude(-102.2916);
        shadowOf(lm).simulateLocation(location);
        // the fence and the lookup tables arrive from the server
        for (int i = 0; i < 50 && MainActivity.prefs.getString(MainActivity.GEOFENCE_SETTING_NAME, "").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen saved to " + png + " (server " + url + ")");
        if (server != null)
            server.stop();
    }
}
