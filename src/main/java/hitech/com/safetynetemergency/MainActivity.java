/*
 * Runs the main screen of an emergency-call app. It shows up to seven service buttons built from
 * Config.buttons, keeps the device position in static CallInformation fields, and enables the
 * buttons only while that position lies inside a cached geofence. onCreate and onResume both run
 * CheckRegistration, UpdateGeoFence and UpdateDataFiles. The two Update methods download JSON on
 * background threads when the cache is empty or more than 24 hours old, and store it in the
 * "safetynetEmergency" preferences, which also hold the server URL and the call history. A button
 * tap or long press fills CallInformation and then dials, opens a second step or starts a
 * RequestTask. The server reply returns through DataReceived to onMessageReceived, which shows a
 * result dialog and stores the call ID that drives the chat menu.
 */
package hitech.com.safetynetemergency;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.turf.TurfJoins;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements LocationListener so position updates arrive in onLocationChanged. Implements
 * DataReceivedListener so call results arrive in DataReceived.
 */
public class MainActivity extends Activity implements LocationListener, DataReceivedListener {
    /**
     * Static so that the static helpers and other screens can reach it. It is only assigned in
     * onCreate and UpdateCallHistoryVisibility, so SaveToCallHistory needs this activity to have
     * been created first.
     */
    public static SharedPreferences prefs = null;
    public static String CONNECTION_URL_SETTING_NAME = "url";
    /**
     * Default server base URL. onCreate replaces it with the stored setting, and the "/fence" and
     * "/datafiles" paths are appended to it.
     */
    public static String URL_FOR_CONNECTION = "http://203.0.113.10:49160";
    public static String GEOFENCE_SETTING_NAME = "fence";
    public static String GEOFENCE_CHECK_TIME_SETTING_NAME = "fence_dt";
    /**
     * Used as a preference key exactly as written, trailing underscore included, with no suffix
     * added.
     */
    public static String DATAFILE_SETTING_NAME = "datafile_";
    public static String DATAFILES_VERSION_SETTING_NAME = "datafiles_version";
    public static String DATAFILES_CHECK_TIME_SETTING_NAME = "datafiles_dt";
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the location request.
     */
    public static final int PERMISSION_REQUEST_LOCATION = 123;

    TextView lblInfo;
    TextView lblRegistration;
    ImageView bottom;
    ImageView banner;
    ImageButton button1;
    ImageButton button2;
    ImageButton button3;
    ImageButton button4;
    ImageButton button5;
    ImageButton button6;
    ImageButton fireButton2;
    TextView lbl_button1;
    TextView lbl_button2;
    TextView lbl_button3;
    TextView lbl_button4;
    TextView lbl_button5;
    TextView lbl_button6;
    TextView lbl_fireButton2;
    TextView outsideServiceArea;
    /**
     * Parallel to buttonLabels. Index i of both arrays is configured from Config.buttons[i].
     */
    ImageButton[] buttons;
    TextView[] buttonLabels;
    private LocationManager locationManager;
    private String provider;
    /**
     * Also set to true when the location permissions are already granted, and set to false by
     * InitLocationMgr when no provider exists.
     */
    private boolean locationSvcAvailable; // this variable shows whether NETWORK_PROVIDER is available
    /**
     * Milliseconds a finger must stay down before the long-press action fires.
     */
    private final int longClickDuration = 3000; // Long press occurs if we hold the button more than 3 sec
    /**
     * True from ACTION_DOWN until the delayed long-press runnable fires or the touch ends, so the
     * runnable and ACTION_UP can tell which of them came first.
     */
    private boolean isLongPress = false;
    /**
     * A new handler is created on every ACTION_DOWN, and the UP and CANCEL branches cancel
     * whatever it still has pending.
     */
    private Handler longPressHandler = null;
    /**
     * Stays null until onCreateOptionsMenu assigns it; UpdateChatMenuVisibility returns early
     * while it is null.
     */
    Menu main_menu;
    static String AppVariantName;

    /**
     * Always returns true. Every registration check in this class therefore takes the registered
     * branch: the registration label stays hidden and buttons depend only on their config.
     */
    public static Boolean isRegistered() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before any other step in onCreate, because CheckRegistration, CheckGeoFence and
        // the listeners all read this static field.
        prefs = this.getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);

        // A URL saved earlier, for example by the settings screen, takes precedence over the
        // built-in default.
        URL_FOR_CONNECTION = prefs.getString(CONNECTION_URL_SETTING_NAME, "http://203.0.113.10:49160");
        AppVariantName =  Tools.getAppVersionSuffix(this);
        // Copies the variant suffix into both payload holders so that calls and registrations
        // carry it.
        CallInformation.appVariantName = AppVariantName;
        RegisterInformation.appVariantName =  AppVariantName;

        banner = findViewById(R.id.banner);
        bottom = findViewById(R.id.bottom);
        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);
        button4 = findViewById(R.id.button4);
        button5 = findViewById(R.id.button5);
        button6 = findViewById(R.id.button6);
        fireButton2 = findViewById(R.id.fireButton2);

        lbl_button1 = findViewById(R.id.lbl_button1);
        lbl_button2 = findViewById(R.id.lbl_button2);
        lbl_button3 = findViewById(R.id.lbl_button3);
        lbl_button4 = findViewById(R.id.lbl_button4);
        lbl_button5 = findViewById(R.id.lbl_button5);
        lbl_button6 = findViewById(R.id.lbl_button6);
        lbl_fireButton2 = findViewById(R.id.lbl_fireButton2);

        // The order must match getButtonConfig: button1 through button6 use indexes 0 to 5, and
        // fireButton2 uses index 6.
        buttons = new ImageButton[] { button1, button2, button3, button4, button5, button6, fireButton2 };
        buttonLabels = new TextView[] { lbl_button1, lbl_button2, lbl_button3, lbl_button4, lbl_button5, lbl_button6, lbl_fireButton2};

        lblInfo = findViewById(R.id.lblInfo);

        outsideServiceArea = findViewById(R.id.outsideServiceArea);

        lblRegistration = findViewById(R.id.lblRegistration);

        // This local variable hides the locationManager field; the field itself is assigned later
        // in InitLocationMgr.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // If the network provider is off, the code falls back to checking the permissions. On API
        // 23 and later that check may start the system permission prompt.
        locationSvcAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!locationSvcAvailable) {
            locationSvcAvailable = requestLocationPermission();
        }

        if (!locationSvcAvailable && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.notification))
                    .setMessage(getResources().getString(R.string.need_gps))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        // CheckRegistration sets up the buttons and their listeners before InitLocationMgr can
        // deliver a fix, whose onLocationChanged calls CheckGeoFence and then enables or dims
        // those same buttons.
        CheckRegistration();
        InitLocationMgr();
        UpdateGeoFence();
        UpdateDataFiles();

        // Replaces the process-wide handler each time onCreate runs. A crash is passed to
        // ExceptionLogger and the process then exits with status 2, even if the logging itself
        // fails.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {

                try {
                    ExceptionLogger.uncaughtException(MainActivity.this, thread, e);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                System.exit(2);
            }
        });

        // ask for the identification registration
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public void run() {
            // Runs 500 ms after creation on the main looper and clears the first-run flag. Because
            // isRegistered returns true, PersonalInformationActivity is not opened from here.
            prefs.edit().putBoolean("app_is_first_run", false).apply();
            if (!isRegistered()) {
                Intent intent = new Intent(MainActivity.this, PersonalInformationActivity.class);
                MainActivity.this.startActivity(intent);
            }
        }
        }, 500);
    }

    /**
     * Returns true only when every permission in the array is granted. Below API 23 it returns
     * true without checking, since permissions are granted at install time there.
     */
    private boolean checkAndRequestPermissionIfNeeded(String[] permission, int requestCode, String reasonString) {
        // only 23+ should check for permission at runtime
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // let's see if permission is granted
        boolean permissionGranted = true;
        // Stops at the first permission that is not granted; a single missing permission is enough
        // to request the whole set.
        for (String p : permission) {
            int result = checkSelfPermission(p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }

        // The request is sent at most once per activity instance. Its answer arrives later in
        // onRequestPermissionsResult, so this call still returns false for it.
        if (!permissionGranted && !alreadyRequested){
            // remember that we already asked for permission
            alreadyRequested = true;
            requestPermissions(permission, requestCode);
        }
        return permissionGranted;
    }
    /**
     * An instance field, so a recreated activity, for example after a rotation, may ask once more.
     */
    private boolean alreadyRequested = false;

    /**
     * Fine and coarse location are checked and requested together, and the result is true only
     * when both are granted.
     */
    private boolean requestLocationPermission() {
        return checkAndRequestPermissionIfNeeded
                    (new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_LOCATION,
                            getResources().getString(R.string.gps_permission_request));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the service was already known to be available, the permission check is skipped
        // entirely.
        if (locationSvcAvailable || requestLocationPermission()) {
            try {
                // Minimum time 0 ms and minimum distance 1 metre, so every movement of at least a
                // metre produces a callback. onPause removes these updates again.
                locationManager.requestLocationUpdates(provider, 0, 1, this);
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // Re-applied on every return to the screen, so changes made in other activities, such as
        // the server URL or stored calls, take effect here.
        CheckRegistration();
        UpdateChatMenuVisibility();
        UpdateGeoFence();
        UpdateDataFiles();
    }

    /**
     * A non-empty ChatActivity.CALL_ID means a call was accepted. In that case the chat item is
     * shown with the call ID in its title and the home button becomes a chat shortcut; otherwise
     * the app logo is restored.
     */
    protected void UpdateChatMenuVisibility() {
        if (main_menu == null)
            return;

        MenuItem chatMenuItem = main_menu.findItem(R.id.menu_option_chat);
        // CALL_ID is set by onMessageReceived when a call succeeds and cleared to "" when it
        // fails.
        if (ChatActivity.CALL_ID != null && !ChatActivity.CALL_ID.equals("")) {
            chatMenuItem.setVisible(true);
            chatMenuItem.setTitle(getResources().getString(R.string.action_chat) + " " + ChatActivity.CALL_ID);

            // The Up indicator is reused as a chat icon. onOptionsItemSelected maps
            // android.R.id.home to ChatActivity.
            getActionBar().setHomeAsUpIndicator(R.drawable.chat);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeActionContentDescription(getString(R.string.title_activity_chat));
        } else {
            chatMenuItem.setVisible(false);
            getActionBar().setDisplayHomeAsUpEnabled(false);
            showApplicationLogo(this);
        }
        UpdateCallHistoryVisibility();
    }

    /**
     * Needs main_menu to be non-null; its only caller, UpdateChatMenuVisibility, returns before
     * reaching it while the menu is missing.
     */
    protected void UpdateCallHistoryVisibility() {
        // Reassigns the shared static prefs field to the same preference file.
        prefs = this.getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);
        String callHistoryData = prefs.getString("call_history", "");
        MenuItem callHistoryMenuItem = main_menu.findItem(R.id.menu_option_call_history);
        MenuItem callHistoryIcon = main_menu.findItem(R.id.menu_option_icon_call_history);
        MenuItem callTaxiMenuItem = main_menu.findItem(R.id.menu_option_call_taxi);
        MenuItem callTaxiIcon = main_menu.findItem(R.id.menu_option_icon_call_taxi);
        MenuItem moreInfo = main_menu.findItem(R.id.menu_option_icon_more_info);
        // The history items appear once SaveToCallHistory has stored at least one entry.
        callHistoryMenuItem.setVisible(!callHistoryData.isEmpty());
        callHistoryIcon.setVisible(!callHistoryData.isEmpty());

        // In this class the taxi and more-info items are hidden whatever the stored data says.
        callTaxiMenuItem.setVisible(false);
        callTaxiIcon.setVisible(false);
        moreInfo.setVisible(false);
    }

    /**
     * Static so that other activities can restore the logo as well. Any failure, for example an
     * activity without an action bar, is printed and ignored.
     */
    static public void showApplicationLogo(Activity context) {
        try {
            Drawable appIcon = context.getPackageManager().getApplicationIcon("hitech.com.safetynetemergency");
            context.getActionBar().setLogo(appIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * inside starts as true. If reading the stored fence or its features throws before the button
     * updates, the catch leaves the buttons in their current state and the resize hooks are given
     * true.
     */
    protected void CheckGeoFence() {
        boolean inside = true;

        String jsonContent = prefs.getString(GEOFENCE_SETTING_NAME, "");
        try {
            FeatureCollection collection = FeatureCollection.fromJson(jsonContent);
            // Point.fromLngLat takes longitude first. Before any fix arrives, CallInformation
            // still holds its initial coordinates.
            Point position = Point.fromLngLat(CallInformation.longitude, CallInformation.latitude);
            // The results are OR-ed across all features, so the position counts as inside if any
            // polygon contains it. With two polygons and the point in the second: false|false,
            // then false|true, gives true.
            inside = false;
            for (Feature f : collection.features()) {
                try {
                    // A feature whose geometry is not a Polygon throws here. The exception is
                    // caught for that feature alone and counts as outside.
                    inside = inside | TurfJoins.inside(position, (Polygon) f.geometry());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            button1.setEnabled(inside);
            button2.setEnabled(inside);
            button3.setEnabled(inside);
            button4.setEnabled(inside);
            button5.setEnabled(inside);
            button6.setEnabled(inside);
            fireButton2.setEnabled(inside);
            // Disabled buttons are drawn at 40% opacity so the out-of-area state is visible.
            button1.setAlpha(inside ? 1f:.4f);
            button2.setAlpha(inside ? 1f:.4f);
            button3.setAlpha(inside ? 1f:.4f);
            button4.setAlpha(inside ? 1f:.4f);
            button5.setAlpha(inside ? 1f:.4f);
            button6.setAlpha(inside ? 1f:.4f);
            fireButton2.setAlpha(inside ? 1f:.4f);
            // The out-of-area notice is shown only when no polygon contains the position.
            outsideServiceArea.setVisibility(inside ? View.GONE : View.VISIBLE);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Runs even when the fence check failed, receiving the inside value that was last set.
        fixButtonAndBannerSizeForSprivado(inside);
        fixButtonAndBannerSizeForGuerrero();
    }

    /**
     * Empty here. It is called after every geofence check, with the inside result.
     */
    protected void fixButtonAndBannerSizeForSprivado(boolean inside) {

    }

    /**
     * Empty here. It is called after every geofence check.
     */
    protected void fixButtonAndBannerSizeForGuerrero() {

    }

    /**
     * With a fence cached less than 24 hours ago, this only re-checks it. Otherwise it checks
     * against the cached fence at once and then downloads a new one on a background thread.
     */
    protected void UpdateGeoFence() {
        SharedPreferences prefs = this.getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);

        long lastTimeSet = prefs.getLong(GEOFENCE_CHECK_TIME_SETTING_NAME, 0);
        long curTime = (new Date()).getTime();
        // Whole hours by integer division, so 24.9 hours gives 24, which is not stale, and 25.1
        // gives 25, which is. A missing time stored as 0 yields a huge value and forces a
        // download.
        long diffInHours = (curTime - lastTimeSet) / (60 * 60 * 1000L);

        String jsonContent = prefs.getString(GEOFENCE_SETTING_NAME, "");
        boolean updateIsNeeded = (diffInHours > 24 || jsonContent.length() == 0);

        if (!updateIsNeeded) {
            CheckGeoFence();
            return;
        }


        // Applies the cached fence right away, so the buttons are correct while the download is
        // still running.
        CheckGeoFence();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    SharedPreferences _prefs = getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);
                    // The URL is read again from preferences inside the thread, falling back to
                    // the static value if the setting is missing.
                    String sURL = _prefs.getString(CONNECTION_URL_SETTING_NAME, URL_FOR_CONNECTION);
                    String s_url = sURL + "/fence";
                    URL url = new URL(s_url);
                    // Create the http connection
                    HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                    httpcon.setDoOutput(false);
                    httpcon.setRequestMethod("GET");
                    httpcon.setRequestProperty("Accept", "application/json");
                    httpcon.connect();

                    //Read
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

                    String line = null;
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line breaks, so the lines are joined without separators; JSON
                    // text stays valid that way.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    try {
                        // The check time is written before parsing, so a bad reply still postpones
                        // the next download by a day. An empty stored fence still forces a retry
                        // on the next resume.
                        _prefs.edit().putLong(GEOFENCE_CHECK_TIME_SETTING_NAME, (new Date()).getTime()).apply();
                        // parse first so that an invalid fence is not stored
                        FeatureCollection collection = FeatureCollection.fromJson(sb.toString());
                        // Reached only if fromJson on the line above did not throw, so only a
                        // parseable fence replaces the cached one.
                        _prefs.edit().putString(GEOFENCE_SETTING_NAME, sb.toString()).apply();

                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                    // Views may only be changed on the main thread, so the re-check with the new
                    // fence is posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CheckGeoFence();
                        }
                    });
                } catch (Exception err) {
                    // Network and IO errors end here before any check time is written, so the next
                    // onResume tries again.
                    System.out.println(err.getMessage());
                }
            }
        };
        thread.start();

    }

    /**
     * Merges updated data tables from the server into a cached JSON array, at most once a day
     * unless the cache or the stored version is missing.
     */
    protected void UpdateDataFiles() {
        final SharedPreferences prefs = this.getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);

        long lastTimeSet = prefs.getLong(DATAFILES_CHECK_TIME_SETTING_NAME, 0);
        long curTime = (new Date()).getTime();
        long diffInHours = (curTime - lastTimeSet) / (60 * 60 * 1000L);

        // The stored value is the highest table version received last time; it is sent to the
        // server as a query parameter.
        final String versionId = prefs.getString(DATAFILES_VERSION_SETTING_NAME, "");

        // Defaults to "[]". Any stored text shorter than 3 characters, such as "[]" itself, counts
        // as empty and forces an update.
        String oldDataStr = prefs.getString(DATAFILE_SETTING_NAME, "[]");
        boolean updateIsNeeded = (
                diffInHours > 24 ||
                        versionId == null ||
                        versionId.length() == 0 ||
                        oldDataStr == null ||
                        oldDataStr.length() < 3);

        if (!updateIsNeeded) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                final JSONArray oldDataFiles, newDataFiles;
                SharedPreferences _prefs;
                try {
                    // For example, versionId "7" gives "/datafiles?version=7", and an empty
                    // versionId gives a bare "/datafiles".
                    String oldVersion = (versionId == null || versionId.length() == 0) ? "" : "?version=" + versionId;

                    _prefs = getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);

                    JSONTokener otokener = new JSONTokener(oldDataStr);
                    // The cache is parsed before the request, so corrupt cached text throws and
                    // ends the thread without any network call.
                    oldDataFiles = new JSONArray(otokener);

                    String sURL = _prefs.getString(CONNECTION_URL_SETTING_NAME, URL_FOR_CONNECTION);
                    String s_url = sURL + "/datafiles" + oldVersion;
                    URL url = new URL(s_url);
                    // Create the http connection
                    HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
                    httpcon.setDoOutput(false);
                    httpcon.setRequestMethod("GET");
                    httpcon.setRequestProperty("Accept", "application/json");
                    httpcon.connect();

                    //Read
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

                    String line = null;
                    final StringBuilder sb = new StringBuilder();
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                    br.close();

                    String response = sb.toString();
                    // A body of exactly "null" means there is nothing new. The method returns
                    // before writing the check time, so the next resume asks again.
                    if (response.equals("null")) {
                        // no updates
                        return;
                    }

                    JSONTokener tokener = new JSONTokener(sb.toString());
                    newDataFiles = new JSONArray(tokener);

                    // merge the new tables into the stored ones, replacing tables with the same name
                    int latestNewDataFileVersion = 0;
                    // Tables are matched by their "table" name. Old [a v3, b v3] merged with new
                    // [b v5, c v4] becomes [a v3, b v5, c v4], and the stored version becomes 5.
                    for (int i1 = 0; i1 < newDataFiles.length(); i1++) {
                        JSONObject newTable = newDataFiles.getJSONObject(i1);
                        boolean bFound = false;
                        for (int i2 = 0; i2 < oldDataFiles.length(); i2++) {
                            JSONObject oldTable = oldDataFiles.getJSONObject(i2);
                            // A table without a "table" or "version" key throws JSONException,
                            // which abandons the whole merge with nothing written.
                            if (oldTable.getString("table").equals(newTable.getString("table"))) {
                                oldDataFiles.put(i2, newTable);
                                bFound = true;
                                break;
                            }
                        }
                        if (!bFound) {
                            oldDataFiles.put(newTable);
                        }
                        // Only the versions in the new reply are compared. An empty reply array
                        // leaves 0, which is then stored as "0".
                        int v = newTable.getInt("version");
                        if (v > latestNewDataFileVersion)
                            latestNewDataFileVersion = v;
                    }
                    // Three separate apply calls. Each one writes asynchronously, and a failure in
                    // an earlier line skips the later ones.
                    _prefs.edit().putLong(DATAFILES_CHECK_TIME_SETTING_NAME, (new Date()).getTime()).apply();
                    _prefs.edit().putString(DATAFILE_SETTING_NAME, oldDataFiles.toString()).apply();
                    _prefs.edit().putString(DATAFILES_VERSION_SETTING_NAME, Integer.toString(latestNewDataFileVersion)).apply();

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        };
        thread.start();

    }

    /**
     * A resource of 0 hides the view and keeps whatever drawable it had before.
     */
    protected void showImage(ImageView img, int imgResource) {
        if (imgResource != 0)
            img.setImageResource(imgResource);
        img.setVisibility(imgResource != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies one ButtonConfig to a button and its label. A null cfg hides both and attaches no
     * listener.
     */
    protected void showButton(ImageButton btn, TextView lbl, ButtonConfig cfg) {
        if (cfg != null && cfg.isVisible) {
            btn.setBackgroundResource(cfg.imageResource);
            if (cfg.labelStringResource != 0)
                btn.setContentDescription(getResources().getString(cfg.labelStringResource));
        }
        // The button is visible only when the config says so and isRegistered returns true.
        btn.setVisibility(cfg != null && cfg.isVisible && isRegistered() ? View.VISIBLE : View.GONE);
        if (cfg != null && cfg.isLabelVisible) {
            lbl.setText(cfg.labelStringResource);
            // The label is removed from accessibility so that a screen reader announces only the
            // button, whose content description uses the same string.
            lbl.setContentDescription(" ");
            lbl.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        lbl.setVisibility(cfg != null && cfg.isLabelVisible && isRegistered() ? View.VISIBLE : View.GONE);

        if (cfg == null) {
            return;
        }
        // Buttons with a long-press action get the touch listener, which also handles short taps
        // through ACTION_UP. Its onTouch returns true for every event, so taps on those buttons
        // never reach a click listener.
        if (cfg.longPressIntentType != ButtonIntentConfig.None)
            btn.setOnTouchListener(customLongPressListener);
        else
            btn.setOnClickListener(buttonClickListener);
    }

    /**
     * Rebuilds the images and all seven buttons from Config on each onCreate and onResume, and
     * restores the default URL if the setting is empty.
     */
    protected void CheckRegistration() {
        try {
            lblRegistration.setVisibility(isRegistered() ? View.GONE : View.VISIBLE);
            showImage(banner, R.drawable.tabasco_banner);
            showImage(bottom, R.drawable.tabasco_seguro);
            for (int i = 0; i < buttons.length; i++) {
                // If Config.buttons has fewer than seven entries, the remaining buttons receive
                // null and stay hidden.
                showButton(buttons[i], buttonLabels[i], i < Config.buttons.length ? Config.buttons[i] : null);
            }
            // An empty URL is replaced by the built-in default, and the default is also saved back
            // to preferences.
            if (URL_FOR_CONNECTION.length() == 0) {
                URL_FOR_CONNECTION = "http://203.0.113.10:49160";
                prefs.edit().putString(CONNECTION_URL_SETTING_NAME, URL_FOR_CONNECTION).apply();
            }
        }catch (Exception err){
            System.out.println(err.getMessage());
        }
    }

    /**
     * Uses the system display metrics and truncates the result; for example, density 2.0 and 24 dp
     * give 48 px, and density 1.5 and 5 dp give 7 px.
     */
    public static int dpToPx(int dp)
    {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates may also have been started after a permission was granted
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }


    /**
     * Empty Criteria places no requirements on the provider. enabledOnly=false means a provider
     * that is currently disabled may still be chosen.
     */
    private void InitLocationMgr() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        provider = locationManager.getBestProvider(criteria, false);
        if (provider == null) {
            locationSvcAvailable = false;
        } else {
            Location location = null;
            try {
                location = locationManager.getLastKnownLocation(provider);

                if (location != null) {
                    System.out.println("Provider " + provider + " has been selected.");
                    // Seeds CallInformation and the fence check from the last known fix before any
                    // live update arrives.
                    onLocationChanged(location);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
        // Only the location request code is handled; any other code falls through and does
        // nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so location updates can start.
                    InitLocationMgr();
                    try {
                        // Starts live updates at once after the grant, without waiting for the
                        // next onResume.
                        locationManager.requestLocationUpdates(provider, 0, 1, this);
                    }
                    catch (SecurityException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Permission denied, we show a message to the user.
                    lblInfo.setText("Permission denied!");
                }
                return;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        String sLoc = "N/A";
        try {
            CallInformation.latitude = location.getLatitude();
            CallInformation.longitude = location.getLongitude();
            CallInformation.positionTimeStamp = Tools.getUtcNow();
            CallInformation.altitude = location.getAltitude();
            // Going through String.valueOf keeps the float's decimal text: 0.1f becomes 0.1,
            // whereas a plain widening would give 0.10000000149011612.
            CallInformation.accuracy = Double.parseDouble(String.valueOf(location.getAccuracy()));
            // The same string conversion is used for the vertical accuracy.
            CallInformation.altitudeAccuracy = Double.parseDouble(String.valueOf(location.getVerticalAccuracyMeters()));
            Log.i("LocationChange", (location.getLatitude() + " + " + location.getLongitude()));

            // Six decimals in the default locale, for example "1.500000, -2.250000"; some locales
            // print commas instead of decimal points.
            sLoc = String.format("%.6f, %.6f", location.getLatitude(), location.getLongitude());
            lblInfo.setText(sLoc + "\n***");

            // Stores only the language code of the current configuration.
            CallInformation.deviceLocaleID = getResources().getConfiguration().locale.getLanguage();
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> listAddresses =
                    geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // Only the first, best-matching address is used.
            if (null != listAddresses && listAddresses.size() > 0) {
                CallInformation.streetAddress = listAddresses.get(0).getAddressLine(0);
                CallInformation.city = listAddresses.get(0).getLocality();
                CallInformation.state = listAddresses.get(0).getAdminArea();
                CallInformation.postalCode = listAddresses.get(0).getPostalCode();
                CallInformation.country = listAddresses.get(0).getCountryName();
                CallInformation.county = listAddresses.get(0).getSubAdminArea();
                // Cuts the first address line at ", city", so "Main St 5, Springfield, 12345" with
                // city Springfield becomes "Main St 5". p > 0 ignores a match at the very start of
                // the line.
                int p = CallInformation.streetAddress.indexOf(", " + CallInformation.city);
                if (p > 0)
                    CallInformation.streetAddress = CallInformation.streetAddress.substring(0, p);

                // The postal-code cut only changes the line when ", postalCode" is still present
                // after the city cut.
                p = CallInformation.streetAddress.indexOf(", " + CallInformation.postalCode);
                if (p > 0)
                    CallInformation.streetAddress = CallInformation.streetAddress.substring(0, p);

                CallInformation.buildVersion = Tools.getAppVersion(this);
                // The build time stamp comes from a fixed millisecond constant, not from the
                // clock.
                CallInformation.buildTimeStamp = Tools.formatDateTime(new Date(1670202220153L));
                String sInfo = CallInformation.streetAddress + "\n" +
                        (CallInformation.city != null ? CallInformation.city : "") + " " +
                        (CallInformation.postalCode != null ? CallInformation.postalCode : "");
                lblInfo.setText(sInfo);

            }
            // Runs whether or not the geocoder returned any address.
            CheckGeoFence(); // we have position, so we can set up the buttons
        } catch (Exception e) {
            lblInfo.setText(sLoc + "\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the second screen chosen by Config.secondStep; any other value does nothing.
     */
    private void GoToSecondStep(){
        switch (Config.secondStep) {
            case ServiceTypes: {
                // the second step is to select the service type
                Intent intent = new Intent(this, ServiceTypeActivity.class);
                this.startActivity(intent);
                break;
            }
            case Notes: {
                // the second step is to enter your notes
                Intent intent = new Intent(this, NoteActivity.class);
                this.startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps a view id to its Config.buttons slot, with the same order as the buttons array. It
     * assumes Config.buttons has at least seven entries; other ids return null.
     */
    private ButtonConfig getButtonConfig(int id) {
        switch (id) {
            case R.id.button1:
                return Config.buttons[0];

            case R.id.button2:
                return Config.buttons[1];

            case R.id.button3:
                return Config.buttons[2];

            case R.id.button4:
                return Config.buttons[3];

            case R.id.button5:
                return Config.buttons[4];

            case R.id.button6:
                return Config.buttons[5];

            case R.id.fireButton2:
                return Config.buttons[6];

            default:
                return null;
        }
    }

    /**
     * Holding a button for longClickDuration runs its long-press action. Releasing it sooner
     * cancels that action and goes to the second step instead.
     */
    private final View.OnTouchListener customLongPressListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            final ButtonConfig bcfg = getButtonConfig(v.getId());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Marks the press as held and still pending, then schedules the long-press check.
                isLongPress = true;
                longPressHandler = new Handler();
                longPressHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Fires only if the finger is still down; UP and CANCEL both clear the
                        // flag and remove the callback.
                        if (isLongPress) {
                            Vibrator vibrator = (Vibrator) v.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(100);
                            CallInformation.serviceType = bcfg.serviceType;
                            CallInformation.notes = "";
                            CallInformation.buildVersion = Tools.getAppVersion(MainActivity.this);
                            CallInformation.buildTimeStamp = Tools.formatDateTime(new Date(1670202220153L));
                            AttachmentActivity.UpdateCallInformationFromSettings(prefs, MainActivity.this);
                            switch (bcfg.longPressIntentType) {
                                case Dial911: {
                                    startActivity(
                                            new Intent(Intent.ACTION_DIAL)
                                                    .setData(Uri.parse("tel:911")));
                                    break;
                                }
                                case GoToSecondStep:
                                    GoToSecondStep();
                                    break;
                                case CreateCall: {
                                    new RequestTask(MainActivity.this, getResources().getString(R.string.str_sending)).execute("");
                                    break;
                                }
                            } // switch (bcfg.longPressIntentType) {
                        }
                        // Cleared after firing, so the following ACTION_UP takes its early return
                        // and the short-press path does not also run.
                        isLongPress = false;
                    }
                }, longClickDuration);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A false flag here means the long press already fired or was cancelled, so
                // releasing the finger does nothing more.
                if (!isLongPress) {
                    longPressHandler.removeCallbacksAndMessages(null);
                    return true;
                }
                // Released before the timeout: the pending long press is cancelled and the touch
                // counts as a tap. A tap always goes to GoToSecondStep, whatever intentType is
                // configured.
                isLongPress = false;
                longPressHandler.removeCallbacksAndMessages(null);
                CallInformation.serviceType = bcfg.serviceType;
                // The content description is the label text that showButton assigned.
                CallInformation.serviceTypeDescription = v.getContentDescription().toString();
                CallInformation.buildVersion = Tools.getAppVersion(MainActivity.this);
                CallInformation.buildTimeStamp = Tools.formatDateTime(new Date(1670202220153L));
                GoToSecondStep();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // The system took the touch back, so the pending long press must not fire
                isLongPress = false;
                longPressHandler.removeCallbacksAndMessages(null);
            }
            // Consuming every event keeps the UP and CANCEL events of this gesture coming to this
            // listener.
            return true;
        }
    };


    // make custom new calls
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        // The description is recorded before the null check, so it is set even for ids that have
        // no config.
        public void onClick(View v) {
            CallInformation.serviceTypeDescription = v.getContentDescription().toString();
            ButtonConfig bcfg = getButtonConfig(v.getId());
            if (bcfg == null)
                return;

            CallInformation.serviceType = bcfg.serviceType;
            CallInformation.notes = "";
            CallInformation.buildVersion = Tools.getAppVersion(MainActivity.this);
            CallInformation.buildTimeStamp = Tools.formatDateTime(new Date(1670202220153L));
            // Merges the stored user settings into CallInformation before any action uses it.
            AttachmentActivity.UpdateCallInformationFromSettings(prefs, MainActivity.this);
            // Uses intentType for the tap action, while the long-press path uses
            // longPressIntentType.
            switch (bcfg.intentType) {
                case Dial911: {
                    startActivity(
                            new Intent(Intent.ACTION_DIAL)
                                    .setData(Uri.parse("tel:911")));
                    break;
                }
                case GoToSecondStep:
                    GoToSecondStep();
                    break;
                case CreateCall: {
                    new RequestTask(MainActivity.this, getResources().getString(R.string.str_sending)).execute("");
                    break;
                }
            }
        }
    };

    /**
     * Reports TalkBack as enabled when any spoken-feedback service has a settings activity with
     * the TalkBack name below. Errors are printed and give false.
     */
    public static boolean isTalkbackEnabled(Context ctx) {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
                List<AccessibilityServiceInfo> enabledServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                for (AccessibilityServiceInfo enabledService : enabledServices) {
                    String settingsActivityName = enabledService.getSettingsActivityName();
                    if (!TextUtils.isEmpty(settingsActivityName)) {
                        if (settingsActivityName.equals(TALKBACK_SETTING_ACTIVITY_NAME))
                            enabled = true;
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        return enabled;
    }

    private static final String TALKBACK_SETTING_ACTIVITY_NAME = "com.android.talkback.TalkBackPreferencesActivity";

    /**
     * With TalkBack on, inflation is delayed 3 s and main_menu is assigned only inside that
     * delayed run; otherwise the menu is inflated and stored at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (isTalkbackEnabled(this)) {
            // This already runs on the UI thread, so the outer runnable executes right away; the
            // inner Handler is bound to the main looper.
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            main_menu = menu;
                            getMenuInflater().inflate(R.menu.menu_main, menu);
                        }
                    }, 3000);
                }
            });
        } else {
            main_menu = menu;
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        // Applies the chat and history visibility rules to the menu just created.
        UpdateChatMenuVisibility();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item maps to an intent that is started below. The settings item returns early after
        // showing its own password dialog.
        int id = item.getItemId();
        Intent intent = null;

        switch (id) {
            case R.id.menu_option_chat:
            // The home button acts as the chat shortcut that UpdateChatMenuVisibility enables.
            case android.R.id.home:
                intent = new Intent(this, ChatActivity.class);
                break;
            case R.id.menu_option_call_history:
            case R.id.menu_option_icon_call_history:
                intent = new Intent(this, CallHistoryActivity.class);
                break;
            case R.id.menu_option_call_taxi:
            case R.id.menu_option_icon_call_taxi:
                intent = new Intent(this, CallTaxiActivity.class);
                break;
            case R.id.menu_option_icon_more_info:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=U2_Hfrc-g14"));
                break;
            case R.id.menu_option_personal_information:
                intent = new Intent(this, PersonalInformationActivity.class);
                break;

            case R.id.menu_option_settings:
            {
                // Only a salted PBKDF2 hash of the password is kept in the app
                final String expectedPasswordHash = "G/7NoZ7Qkm7KzIQAiR8INvj1kQLKlTckB0yY/Ab1pv7=";
                // The dialog stays open on a wrong password and shows the error panel; Cancel
                // simply closes it.
                final Dialog dlg = new Dialog(this);
                dlg.setTitle(this.getResources().getString(R.string.action_settings));
                dlg.setContentView(R.layout.unlock_password);

                Button okButton = dlg.findViewById(R.id.okButton);
                Button cancelButton = dlg.findViewById(R.id.cancelButton);
                final EditText passwordEditText = dlg.findViewById(R.id.password);
                final LinearLayout lblInvalidPassword = dlg.findViewById(R.id.lblInvalidPassword);
                lblInvalidPassword.setVisibility(View.GONE);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.cancel();
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = passwordEditText.getText().toString();
                        // Only the PBKDF2 hash of the typed text is compared, never the text
                        // itself.
                        if (passwordHash(password).equals(expectedPasswordHash)) {
                            dlg.cancel();
                            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                            MainActivity.this.startActivity(intent);
                        } else {
                            lblInvalidPassword.setVisibility(View.VISIBLE);
                        }
                    }
                });
                dlg.show();
                return true;
            }

            default:
                break;
        } // end switch (id) {

        // Items with no mapping fall back to the default handling of Activity.
        if (intent != null) {
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * PBKDF2 with HMAC-SHA256, a fixed salt made of the UTF-8 bytes of the preference-file name,
     * 10000 iterations and 256 bits. The 32 bytes become 44 Base64 characters without line wraps.
     * A missing algorithm is rethrown as IllegalStateException.
     */
    private static String passwordHash(String password) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), "safetynetEmergency".getBytes(StandardCharsets.UTF_8), 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Required by LocationListener; these callbacks do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    /**
     * Receives the call result; false keeps this screen open after the dialog closes.
     */
    @Override
    public void DataReceived(JSONArray json_message) {
        onMessageReceived(this, json_message, false);
    }

    /**
     * Static so that any activity can show a call result. It posts to the main looper, so callers
     * may be on background threads. With shouldReturnToMain, the calling activity finishes once
     * the dialog is closed.
     */
    public static void onMessageReceived(final Activity context, final JSONArray json_message, final boolean shouldReturnToMain) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // dialog windows shows result
                final Dialog dlg = new Dialog(context);
                dlg.setTitle(context.getResources().getString(R.string.call_received));
                dlg.setContentView(R.layout.message_recieved);

                LinearLayout pnl_all = dlg.findViewById(R.id.pnl_all);

                TextView mess = dlg.findViewById(R.id.messageField);
                TextView call = dlg.findViewById(R.id.callID);
                TextView psap = dlg.findViewById(R.id.psap);
                TextView agency = dlg.findViewById(R.id.agency);
                Button returnToMain = dlg.findViewById(R.id.returnToMain);
                final Button retryButton = dlg.findViewById(R.id.retry);

                final TextView callHide = dlg.findViewById(R.id.callIDforHiding);
                final TextView psapHide = dlg.findViewById(R.id.psapForHiding);
                final TextView agencyHide = dlg.findViewById(R.id.agencyForHiding);

                // Opens the chat only when a usable socket URL was stored by a successful reply.
                returnToMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        if (ChatActivity.SERVER_SOCKET_URL != null &&
                                !ChatActivity.SERVER_SOCKET_URL.equals("") &&
                                !ChatActivity.SERVER_SOCKET_URL.equals("null")
                        ) {
                            Intent intent = new Intent(context, ChatActivity.class);
                            context.startActivity(intent);
                            if (shouldReturnToMain)
                                context.finish();
                        }

                        if (shouldReturnToMain)
                            context.finish();
                    }
                });
                // Retry sends a new request with whatever CallInformation holds at that moment.
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new RequestTask(context, context.getResources().getString(R.string.str_sending)).execute("");
                    }
                });

                // The reply array holds the error code at index 0, the message at 1, the call ID
                // at 2, the psap text at 3, the agency at 4 and the socket URL at 5. An error code
                // of 0 means success.
                try {
                    int errCode = json_message.getInt(0);
                    if (errCode == 0) {
                        mess.setText(json_message.getString(1));   // message

                        call.setText(json_message.getString(2));   // call ID

                        String temp = json_message.getString(3);
                        // Any value containing the text "null" hides that row together with its
                        // caption.
                        if (temp.contains("null")) {
                            psapHide.setVisibility(View.GONE);
                            psap.setVisibility(View.GONE);
                        } else {
                            psap.setText(json_message.getString(3));
                        }

                        temp = json_message.getString(4);
                        if (temp.contains("null")) {
                            agencyHide.setVisibility(View.GONE);
                            agency.setVisibility(View.GONE);
                        } else {
                            agency.setText(json_message.getString(4));
                        }

                        // Stores the chat target. CALL_ID also controls the chat menu and is
                        // prepended to the history.
                        ChatActivity.SERVER_SOCKET_URL = json_message.getString(5);
                        ChatActivity.CALL_ID = json_message.getString(2);
                        SaveToCallHistory(context, ChatActivity.CALL_ID);
                        retryButton.setVisibility(View.GONE);
                        // The menu is refreshed only when the host is MainActivity; other hosts
                        // pick the change up when this screen resumes.
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).UpdateChatMenuVisibility();
                        }
                    } else {
                        // A failure clears the chat state, so the next visibility update hides the
                        // chat menu.
                        ChatActivity.SERVER_SOCKET_URL = "";
                        ChatActivity.CALL_ID = "";

                        dlg.setTitle(context.getResources().getString(R.string.call_failure));

                        callHide.setVisibility(View.GONE);
                        psapHide.setVisibility(View.GONE);
                        agencyHide.setVisibility(View.GONE);

                        call.setVisibility(View.GONE);
                        psap.setVisibility(View.GONE);
                        agency.setVisibility(View.GONE);

                        mess.setText(json_message.getString(1));   // message
                    }
                    pnl_all.requestLayout();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dlg.show();
            }
        });
    }

    /**
     * Prepends one "callID|date" line, so the newest call comes first. It uses the static prefs,
     * which onCreate must already have assigned.
     */
    private static void SaveToCallHistory(Context context, String callID) {
        SharedPreferences prefs = MainActivity.prefs;
        String callHistory = prefs.getString("call_history", "");
        // For example, the history "A1|d1\n" plus call B2 gives "B2|d2\nA1|d1\n".
        callHistory = callID + "|" + Tools.formatDate(context, new Date(), true) + "\n" + callHistory;
        prefs.edit().putString("call_history", callHistory).apply();
    }
}
