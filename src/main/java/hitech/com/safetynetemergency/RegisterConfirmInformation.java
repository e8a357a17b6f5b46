/*
 * Holds a phone and a code in static fields; toJSONArray packs them into a two-element array in
 * that order.
 */
package hitech.com.safetynetemergency;

import org.json.JSONArray;
import org.json.JSONException;

public class RegisterConfirmInformation {
    public static String phone;
    public static String code;

    public static JSONArray toJSONArray() throws JSONException {
        JSONArray ja = new JSONArray();
        ja.put(phone);
        ja.put(code);
        return ja;
    }
}
