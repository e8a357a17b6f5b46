/*
 * Holds one parsed call history entry: a call id and its time stamp, both kept as strings.
 */
package hitech.com.safetynetemergency;

public class CallHistoryListItem {
  public String CallId;
  public String TimeStamp;
}
