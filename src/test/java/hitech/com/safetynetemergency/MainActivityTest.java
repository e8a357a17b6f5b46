/*
 * Tests what MainActivity does on start: buttons and labels from Config, the address line from the
 * geocoder, the service-area fence that enables or disables buttons, the daily refresh of that
 * fence, data file merging and versioned requests, and the crash report post. AddressGeocoder
 * replaces Geocoder so that every position resolves to one address. locate feeds a position
 * through the LocationManager shadow and runs the main looper, so the activity has handled it
 * before the asserts.
 */
package hitech.com.safetynetemergency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.AddressGeocoder.class)
public class MainActivityTest extends AppTestSupport {

    /** The phone's geocoder: every position is on one street. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The screen shows the street part of this line, then locality and postal code on a
            // second line, as startShowsButtonsLabelsAndAddress expects.
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Av. Madero 100, Aguascalientes, 20000");
            address.setLocality("Aguascalientes");
            address.setPostalCode("20000");
            return Collections.singletonList(address);
        }
    }

    static Location locate(MainActivity main, double latitude, double longitude) {
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The provider is the one the LocationManager reports as best, so a listener on it
        // receives the location. Passing false allows a disabled provider.
        Location location = new Location(lm.getBestProvider(new Criteria(), false));
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(lm).simulateLocation(location);
        // Idling runs the location callbacks on the main thread before locate returns.
        shadowOf(main.getMainLooper()).idle();
        return location;
    }

    @Test
    public void startShowsButtonsLabelsAndAddress() {
        MainActivity main = startMain();

        assertEquals(View.GONE, main.lblRegistration.getVisibility());
        // Config.buttons has seven entries, and each must have a visible button and a label from
        // its string resource.
        for (int i = 0; i < 7; i++) {
            assertEquals(View.VISIBLE, main.buttons[i].getVisibility());
            assertEquals(main.getString(hitech.com.safetynetemergency.Config.buttons[i].labelStringResource), main.buttonLabels[i].getText().toString());
            assertEquals(View.VISIBLE, main.buttonLabels[i].getVisibility());
        }

        locate(main, 21.88, -102.29);
        // The address is awaited instead of read at once because it appears only after further
        // looper work.
        waitFor(() -> main.lblInfo.getText().toString().equals("Av. Madero 100\nAguascalientes 20000"));
        assertEquals(21.88, CallInformation.latitude, 1e-9);
    }

    @Test
    public void fenceEnablesButtonsInsideAndDisablesThemOutside() {
        MainActivity main = startMain();
        // The fence is downloaded at start and saved as a setting. Waiting for it keeps locate
        // from running before any fence exists.
        waitFor(() -> !prefs().getString(MainActivity.GEOFENCE_SETTING_NAME, "").isEmpty());

        locate(main, 21.88, -102.29);
        for (ImageButton button : main.buttons) {
            assertTrue(button.isEnabled());
            assertEquals(1f, button.getAlpha(), 0);
        }
        assertEquals(View.GONE, main.outsideServiceArea.getVisibility());

        // 19.43, -99.13 lies outside the fetched area, so the buttons turn disabled and 40% opaque
        // and the out-of-area notice shows.
        locate(main, 19.43, -99.13);
        for (ImageButton button : main.buttons) {
            assertFalse(button.isEnabled());
            assertEquals(.4f, button.getAlpha(), 1e-6);
        }
        assertEquals(View.VISIBLE, main.outsideServiceArea.getVisibility());
    }

    private List<String> requestedPaths() throws InterruptedException {
        List<String> paths = new ArrayList<>();
        // Drains all recorded requests, stopping after 2 s with none. Each path includes its query
        // string.
        for (RecordedRequest r; (r = server.http.takeRequest(2, TimeUnit.SECONDS)) != null; )
            paths.add(r.getPath());
        return paths;
    }

    @Test
    public void fenceIsFetchedAgainOnlyAfterADay() throws Exception {
        // A cached empty FeatureCollection checked 23 h ago is still fresh, so this start must not
        // ask for /fence.
        prefs().edit().putString(MainActivity.GEOFENCE_SETTING_NAME, "{\"type\":\"FeatureCollection\",\"features\":[]}")
                .putLong(MainActivity.GEOFENCE_CHECK_TIME_SETTING_NAME, System.currentTimeMillis() - 23 * 3600 * 1000L).commit();
        startMain();
        assertFalse(requestedPaths().contains("/fence"));

        // 25 h ago is past the one-day limit, so the next start fetches the fence again.
        prefs().edit().putLong(MainActivity.GEOFENCE_CHECK_TIME_SETTING_NAME, System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        CallInformation.latitude = 21.88;   // outside the cached empty area, inside the new one
        CallInformation.longitude = -102.29;
        MainActivity main = startMain();
        waitFor(() -> prefs().getString(MainActivity.GEOFENCE_SETTING_NAME, "").contains("Aguascalientes"));
        // Buttons 0 and 6, the first and last, become enabled once the new fence contains the
        // position.
        waitFor(() -> main.buttons[0].isEnabled() && main.buttons[6].isEnabled());
    }

    @Test
    public void downloadsUseTheAppUrlWhenNoneIsSaved() throws Exception {
        startMain();
        waitFor(() -> "2".equals(prefs().getString(MainActivity.DATAFILES_VERSION_SETTING_NAME, ""))
                && !prefs().getString(MainActivity.GEOFENCE_SETTING_NAME, "").isEmpty());
        requestedPaths();   // the first start's requests are answered
        // Clearing every setting removes the url setting. The resume must then fall back to
        // MainActivity.URL_FOR_CONNECTION, which startServer pointed at the server.
        prefs().edit().clear().commit();   // as on a fresh install: no "url" setting saved
        mainController.pause().resume();
        waitFor(() -> "2".equals(prefs().getString(MainActivity.DATAFILES_VERSION_SETTING_NAME, ""))
                && !prefs().getString(MainActivity.GEOFENCE_SETTING_NAME, "").isEmpty());
    }

    @Test
    public void dataFilesAreMergedByTableAndAskedForByVersion() throws Exception {
        // The cached tables are SERVICE_TYPE at version 1 and a table OLD that the server doesn't
        // send.
        prefs().edit().putString(MainActivity.DATAFILE_SETTING_NAME,
                "[{\"table\":\"SERVICE_TYPE\",\"version\":1,\"data\":[]},{\"table\":\"OLD\",\"version\":1,\"data\":[]}]").commit();
        startMain();
        waitFor(() -> "2".equals(prefs().getString(MainActivity.DATAFILES_VERSION_SETTING_NAME, "")));
        JSONArray tables = new JSONArray(prefs().getString(MainActivity.DATAFILE_SETTING_NAME, ""));
        // The merge replaces SERVICE_TYPE with the server's version 2 and its 4 rows, keeps OLD in
        // place and appends VEHICLE_COLOR, giving 3 tables in that order.
        assertEquals(3, tables.length());
        assertEquals(2, tables.getJSONObject(0).getInt("version"));
        assertEquals(4, tables.getJSONObject(0).getJSONArray("data").length());
        assertEquals("OLD", tables.getJSONObject(1).getString("table"));
        assertEquals("VEHICLE_COLOR", tables.getJSONObject(2).getString("table"));

        requestedPaths();   // both requests of the first start are answered
        // A check time of 0 makes the data files due again, and the request carries the version
        // saved last, 2.
        prefs().edit().putLong(MainActivity.DATAFILES_CHECK_TIME_SETTING_NAME, 0).commit();
        startMain();
        assertTrue(requestedPaths().contains("/datafiles?version=2"));
        assertEquals(tables.toString(), prefs().getString(MainActivity.DATAFILE_SETTING_NAME, ""));   // "null": no update
    }

    @Test
    public void crashReportIsPostedToFeedback() throws Exception {
        CallInformation.latitude = 21.88;
        CallInformation.longitude = -102.29;
        prefs().edit().remove(MainActivity.CONNECTION_URL_SETTING_NAME).commit();   // none saved: the app's URL
        // ExceptionLogger is called directly with the application, not through a thread's handler.
        ExceptionLogger.uncaughtException(app, Thread.currentThread(), new IllegalStateException("broken"));
        RecordedRequest request = server.http.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/feedback", request.getPath());
        JSONArray report = new JSONArray(request.getBody().clone().readUtf8());
        // The report holds the stack trace text first, then fixed values at positions 1 and 2, and
        // the coordinates from CallInformation at positions 3 and 4.
        assertTrue(report.getString(0).contains("IllegalStateException: broken"));
        assertEquals(4, report.getInt(1));
        assertEquals("IR", report.getString(2));
        assertEquals(21.88, report.getDouble(3), 0);
        assertEquals(-102.29, report.getDouble(4), 0);
    }
}
