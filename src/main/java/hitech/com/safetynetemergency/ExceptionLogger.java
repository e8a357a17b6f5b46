/*
 * Turns a Throwable into a plain-text crash report and posts it as JSON to the /feedback path of
 * the server URL. uncaughtException writes a header of time, device and app details, then the
 * stack trace, into a string. It wraps that string in a JSON array with location values from
 * CallInformation and hands the post to a new thread. The calling thread then waits two seconds.
 * Failures are printed to standard output and no Exception is thrown back to the caller.
 */
package hitech.com.safetynetemergency;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class ExceptionLogger {
    public static void uncaughtException(Context ctx, Thread t, Throwable ex)
    {
        try {
            final StringWriter stringWriter = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(stringWriter);

            // One formatter renders both the report time and the build date, in the device's
            // default time zone.
            final String pattern = "yyyy-MM-dd HH:mm:ss";
            final SimpleDateFormat sdf = new SimpleDateFormat(pattern);

            // data/general
            String buildDate = "";
            try {
                PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                // The value labelled build date is the package's last install or update time. If
                // the package cannot be found, it stays empty.
                buildDate = sdf.format(new Date(packageInfo.lastUpdateTime));
            } catch (PackageManager.NameNotFoundException ignore) {}

            // devices size
            DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            // write header
            printWriter.format("date        : %s", sdf.format(new Date())).println();
            printWriter.println();
            printWriter.format("platform    : %s", "Android").println();
            printWriter.format("os version  : %s", Build.VERSION.RELEASE).println();
            printWriter.format("device model: %s", Build.MODEL).println();
            printWriter.format("version     : %s", Tools.getAppVersion(ctx)).println();
            printWriter.format("build date  : %s", buildDate).println();
            printWriter.format("resolution  : %d x %d", width, height).println();
            printWriter.println();

            // write stack trace
            printWriter.println("stacktrace :");
            // printStackTrace writes the full trace, including any causes, into the same buffer
            // after the header.
            ex.printStackTrace(printWriter);
            final String data = stringWriter.toString();
            printWriter.close();

            // The array holds, in order: the report text, the number 4, the string "IR", and
            // whatever latitude and longitude CallInformation holds at that moment.
            JSONArray parameters = new JSONArray();
            parameters.put(data);
            parameters.put(4);
            parameters.put("IR");
            parameters.put(CallInformation.latitude);
            parameters.put(CallInformation.longitude);

            final String postData = parameters.toString();

            // With no saved URL the report goes to the app's URL, as every other request does.
            final String urlString = ctx.getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE).getString(MainActivity.CONNECTION_URL_SETTING_NAME, MainActivity.URL_FOR_CONNECTION).concat("/feedback");

            // The post runs on its own thread because Android does not allow network I/O on the
            // main thread.
            Thread thread = new Thread()
            {
                public void run()
                {
                    try {
                        URL url = new URL(urlString);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // setDoOutput must be true before the body can be written through
                        // getOutputStream.
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("Accept","application/json");

                        conn.connect();

                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(postData);
                        writer.close();
                        os.close();

                        // Reading the response completes the exchange. An error status makes
                        // getInputStream throw, which lands in the catch below.
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"));

                        // drain the response
                        while (br.readLine() != null)
                        {

                        }

                        br.close();
                    } catch (Exception ex) {
                        // Errors inside the thread only print the URL, payload and message; the
                        // report is not sent again.
                        System.out.println(urlString);
                        System.out.println(postData);
                        System.out.println(ex.getMessage());
                    }
                }
            };
            thread.start();
            // Blocks the caller for two seconds so the post has time to go out. The upload
            // thread is not joined.
            Thread.sleep(2000);
        }
        catch (Exception e)
        {
            // Any failure while building the report, or an interrupt during the sleep, is printed
            // and swallowed here.
            System.out.println(e.getMessage());
        }
    }
}
