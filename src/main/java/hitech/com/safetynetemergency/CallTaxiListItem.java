/*
 * Plain holder for one taxi service: its display name and the phone numbers rotated through on
 * taps.
 */
package hitech.com.safetynetemergency;

import java.util.List;

public class CallTaxiListItem
{
	public String Name;
	public List<String> Phones;
}
