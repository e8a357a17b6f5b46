package hitech.com.safetynetemergency;

import org.json.JSONArray;

/**
 * Receives the reply array of a ClientServerTask: [0 or an error code, message, ...].
 */
public interface DataReceivedListener {
    void DataReceived(JSONArray data);
}
