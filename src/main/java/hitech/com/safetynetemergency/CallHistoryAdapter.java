/*
 * Binds call history entries to the platform's two-line list row. The base ArrayAdapter inflates
 * or reuses the row, then getView overwrites both text lines from the item.
 */
package hitech.com.safetynetemergency;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each call history entry as its call ID over its time stamp (none on the placeholder row).
 */
public class CallHistoryAdapter extends ArrayAdapter<CallHistoryListItem> {

    public CallHistoryAdapter(Context context, List<CallHistoryListItem> items) {
        // Passing text1 as the field lets the base adapter find a TextView inside the two-line
        // layout. It writes the item's toString there first, and getView then replaces that text.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Position must be in range for getItem. A null TimeStamp is shown as an empty string, so
        // a recycled row can't keep an earlier entry's time.
        CallHistoryListItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.CallId);
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.TimeStamp == null ? "" : item.TimeStamp);
        return view;
    }
}
