/*
 * Static helpers shared by the activities: timestamp formatting and ISO parsing, the app version
 * split at its first dash, phone number formatting and cleanup, and the dial code for the device
 * locale's country.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Tools {

    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The UTC pattern ends in a literal Z, and it is only correct with the UTC time zone that
     * getUtcNow sets.
     */
    static final String DATE_FORMAT_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static String getUtcNow()
    {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_UTC);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    public static String formatDateTime(Date dt)
    {
        // The Joda DateTime uses the default time zone, so the result is local time with no
        // offset.
        DateTime jt = new DateTime(dt);
        return jt.toString(DateTimeFormat.forPattern(DATE_FORMAT));
    }

    public static String formatDate(Context context, Date date, boolean showTime)
    {
        String str = "";

        try {
            if (date == null)
                return "";

            // A date format chosen in system settings wins; if it is empty, the locale's default
            // date format is used. Any exception returns whatever was built so far, which may be
            // empty.
            String dateFormat = Settings.System.getString(context.getContentResolver(),  Settings.System.DATE_FORMAT);
            java.text.DateFormat df =
                    TextUtils.isEmpty(dateFormat) ?
                    android.text.format.DateFormat.getDateFormat(context) :
                    new SimpleDateFormat(dateFormat);

            str = df.format(date);

            if (showTime)
            {
                df = android.text.format.DateFormat.getTimeFormat(context);
                str += " " + df.format(date);
            }
        }
        catch (Exception ex)
        {

        }

        return str;
    }

    public static Date parseUtcDate(String date)
    {
        // Accepts ISO date-time text with or without an offset; invalid text throws
        // IllegalArgumentException.
        DateTimeFormatter dtf = ISODateTimeFormat.dateTimeParser();
        DateTime jt = dtf.parseDateTime(date);
        return jt.toDate();
    }

    public static String getAppVersion(Context context) {
        try {
            String result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            // A version such as "1.4.2-beta" yields "1.4.2" here and "beta" from
            // getAppVersionSuffix; without a dash, the full name is returned.
            if (result.contains("-"))
                return result.split("-")[0];

            return result;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
            // Fallback version used when the package cannot be found.
            return "0.1.0";
        }
    }

    public static String getAppVersionSuffix(Activity context) {
        try {
            String result = "";
            String ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            if (ver.contains("-"))
                result  = ver.split("-")[1];

            return result;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return "";
        }
    }

    public static String getCurrentCountryId(Activity activity)
    {
        return activity.getResources().getConfiguration().locale.getCountry();
    }

    public static String formatPhoneNumber(String number, Activity activity)
    {
        if (number == null || number.equals(""))
            return "";

        String formatted = PhoneNumberUtils.formatNumber(number, getCurrentCountryId(activity));

        if (formatted == null || formatted.equals(""))
            return "";

        return formatted;
    }

    public static String cleanupPhoneNumber(String number, Activity activity)
    {
        if (number == null || number.equals(""))
            return "";

        // Keeps only digits and plus signs. The 00 check runs before the single-0 check, so "0044
        // 123" becomes "+44123", while "(0)55 123" becomes "55123".
        number = number.replaceAll( "[^\\d+]", "" );

        if (number == null || number.equals(""))
            return "";

        if (number.startsWith("00"))
            number = "+" + number.substring(2);

        if (number.startsWith("0"))
            number = number.substring(1);

        return number;
    }

    public static String getCountryDialCode(Activity activity){
        String countryId = getCurrentCountryId(activity);

        String countryDialCode = null;

        // Countries missing from CountryDialingCodes.data default to 1, so the result is "+1".
        if (!CountryDialingCodes.data.containsKey(countryId))
            countryDialCode = "1";
        else
            countryDialCode = CountryDialingCodes.data.get(countryId).toString();

        return "+"+countryDialCode;
    }

}
