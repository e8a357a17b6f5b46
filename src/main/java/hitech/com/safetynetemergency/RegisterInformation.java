/*
 * Gathers registration details in static fields shared across the process and flattens them into
 * one positional JSON array through toJSONArray. The position of each value is set only by the
 * order of the put calls, so adding, removing or reordering a put shifts every later slot. The
 * five contacts are stored as separate name, phone and email fields and are regrouped into three
 * nested five-element arrays. Callers set the fields first and then call toJSONArray; any field
 * left unset stays null.
 */
package hitech.com.safetynetemergency;

import org.json.JSONArray;
import org.json.JSONException;

public class RegisterInformation {

    /**
     * Static fields keep their last value between uses, so a value set for one request is still
     * present in the next unless it is overwritten.
     */
    public static String protocolVersion;
    public static String devicePhoneNumber;
    public static String deviceLocaleID;
    public static Double latitude;
    public static Double longitude;
    public static Double accuracy;
    public static String date;
    public static Double altitude;
    public static Double altitudeAccuracy;
    public static Double horizontalVelocity;
    public static Double verticalVelocity;
    public static Double heading;
    public static String streetAddress;
    public static String apartment;
    public static String city;
    public static String county;
    public static String state;
    public static String country;
    public static String postalCode;
    public static String serviceType;
    public static String firstName;
    public static String middleName;
    public static String lastName;
    public static String maternalName;
    public static String dateOfBirth;
    public static String email;
    public static String sex;
    public static String notes;
    public static String employee;
    public static String buildVersion;
    public static String buildTimeStamp;
    public static String messageTimeStampUTC;
    public static String company;
    public static String jobTitle;

    public static String contact1Name;
    public static String contact1Phone;
    public static String contact1Email;

    public static String contact2Name;
    public static String contact2Phone;
    public static String contact2Email;

    public static String contact3Name;
    public static String contact3Phone;
    public static String contact3Email;

    public static String contact4Name;
    public static String contact4Phone;
    public static String contact4Email;

    public static String contact5Name;
    public static String contact5Phone;
    public static String contact5Email;

    public static String appVariantName;
    public static String documentType;
    public static String documentName;
    public static String documentDate;
    public static String document;
    public static String profile;
    public static String profileName;
    public static String profileDate;
    public static String profileType;

    /**
     * Produces 46 top-level entries, three of which are nested contact arrays; company and
     * jobTitle are not written. Boxed Double fields go through put(Object), so a null coordinate
     * is stored as a null entry instead of being unboxed.
     */
    public static JSONArray toJSONArray() throws JSONException {

        JSONArray result = new JSONArray();

        result.put(protocolVersion);
        result.put(devicePhoneNumber);
        result.put(deviceLocaleID);

        result.put(latitude);
        result.put(longitude);
        result.put(accuracy);
        result.put(date);
        result.put(altitude);
        result.put(altitudeAccuracy);
        result.put(horizontalVelocity);
        result.put(verticalVelocity);
        result.put(heading);
        result.put(streetAddress);
        result.put(apartment);
        result.put(city);
        result.put(county);
        result.put(state);
        result.put(country);
        result.put(postalCode);

        result.put(serviceType);

        result.put(firstName);
        result.put(middleName);
        result.put(lastName);
        result.put(maternalName);
        result.put(dateOfBirth);
        result.put(email);
        result.put(sex);

        result.put(notes);

        result.put(employee);
        // Fixed platform value at position 30, counting from 1, between employee and buildVersion.
        result.put("Android");

        result.put(buildVersion);
        result.put(buildTimeStamp);
        // A constant empty string fills position 33, which keeps messageTimeStampUTC at position
        // 34.
        result.put("");

        result.put(messageTimeStampUTC);

        // Index k of the names, phones and emails arrays all belong to contact k+1; for example,
        // contact3Phone is element 2 of the second array.
        result.put(getArray(contact1Name, contact2Name, contact3Name, contact4Name, contact5Name));
        result.put(getArray(contact1Phone, contact2Phone, contact3Phone, contact4Phone, contact5Phone));

        result.put(appVariantName);
        result.put(getArray(contact1Email, contact2Email, contact3Email, contact4Email, contact5Email));

        result.put(documentType);
        result.put(documentName);
        result.put(documentDate);
        result.put(document);

        result.put(profileType);
        result.put(profileName);
        result.put(profileDate);
        result.put(profile);

        return result;
    }

    /**
     * Wraps the arguments in argument order and keeps null items, so each contact array built here
     * has exactly five entries.
     */
    private static JSONArray getArray(String... items)
    {
        JSONArray result = new JSONArray();

        for (String item : items)
        {
            result.put(item);
        }

        return result;
    }
}
