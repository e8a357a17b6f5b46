/*
 * Holds one row of the service-type list, filled by ServiceTypeActivity.
 */
package hitech.com.safetynetemergency;

public class ServiceTypeListItem {
    public String Icon;
    public String GroupTitle;
    public String Code;
    public String Description;
    public int Priority;
}
