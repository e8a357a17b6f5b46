/*
 * Feeds a Spinner with a LinkedHashMap's entries in insertion order. The closed view and the
 * drop-down rows both show the entry's value, while getItem returns the whole entry, so callers
 * can read the key of the selection.
 */
package hitech.com.safetynetemergency;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Spinner adapter over a map's entries, in the map's order, each shown by its value.
 */
public class LinkedHashMapAdapter extends ArrayAdapter<Map.Entry<String, String>> {

    public LinkedHashMapAdapter(Context context, int resource, LinkedHashMap<String, String> data) {
        // The entries are copied into a list once, so entries later added to or removed from the
        // map are not shown.
        super(context, resource, new ArrayList<>(data.entrySet()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showValue(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showValue(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * resource must be a layout whose root is a TextView, or this cast fails.
     */
    private View showValue(int position, View view) {
        ((TextView) view).setText(getItem(position).getValue());
        return view;
    }
}
