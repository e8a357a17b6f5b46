/*
 * Lists taxi services in the single-line platform row, showing each item's Name in place of the
 * toString text the base adapter writes.
 */
package hitech.com.safetynetemergency;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each taxi service by its name.
 */
public class CallTaxiAdapter extends ArrayAdapter<CallTaxiListItem> {

    public CallTaxiAdapter(Context context, List<CallTaxiListItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because the root of simple_list_item_1 is itself a TextView, which is
        // also why the constructor gives no field id.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).Name);
        return view;
    }
}
