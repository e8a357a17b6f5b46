/*
 * Shows a list of taxi services read from the taxi_list.json asset, where each top-level key is a
 * service name and its value an array of phone numbers. Tapping a row opens the dialer with the
 * next number for that service, rotating through its numbers across taps by remembering the last
 * index in shared preferences, and then closes the screen.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallTaxiActivity extends Activity
{
	ListView lstServices;
	List<CallTaxiListItem> listData = new ArrayList<>();
	SharedPreferences prefs;
	/**
	 * The full preference key is this prefix plus the row position, for example "taxi_phone_2" for
	 * the third row. The index is stored per position, not per name, so reordering the asset
	 * changes which service a saved index applies to.
	 */
	public final static String SHARED_PREFERENCES_TAXI_SERVICE =  "taxi_phone_";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.call_history);

		lstServices = findViewById(R.id.lstData);

		try
		{
			// If parsing fails partway, the loop stops, the rows added before the failure stay in
			// listData, and the screen shows only those.
			JSONObject json = new JSONObject(ServiceTypeActivity.getJsonFromAssets(getApplicationContext(), "taxi_list.json"));
			for (Iterator<String> iter = json.keys(); iter.hasNext(); )
			{
				String key = iter.next();
				JSONArray phones = json.getJSONArray(key);

				CallTaxiListItem item = new CallTaxiListItem();
				item.Name = key;
				item.Phones = new ArrayList<>();
				for (int i = 0; i < phones.length(); i++)
					item.Phones.add(phones.getString(i));

				listData.add(item);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
        CallTaxiAdapter adapter = new CallTaxiAdapter(this, listData);
		lstServices.setAdapter(adapter);
        lstServices.setSelection(0); //scroll al inicio
		getActionBar().setDisplayHomeAsUpEnabled(true);

		prefs = getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);

		lstServices.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				List<String> phones = listData.get(position).Phones;

				//Get the last phone used and select the next one
				int selectedPhone = prefs.getInt(SHARED_PREFERENCES_TAXI_SERVICE + position, 0);
				// The stored value defaults to 0 and is advanced before use. With three phones,
				// taps dial index (0+1)%3 = 1, then 2, then 0 again. Each entry needs at least one
				// phone, since the list size is the divisor.
				selectedPhone = (selectedPhone + 1) % phones.size();

				//Save the selected phone, open the dialer and close this activity.
				prefs.edit().putInt(SHARED_PREFERENCES_TAXI_SERVICE + position, selectedPhone).apply();

				// ACTION_DIAL with a "tel:" URI opens the dialer with the number filled in but
				// does not place the call.
				startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phones.get(selectedPhone))));
				finish();
			}
		});

		MainActivity.showApplicationLogo(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MainActivity.showApplicationLogo(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item, including the up arrow enabled in onCreate, ends here: the screen
		// finishes and MainActivity is started.
		finish();
		//Finalizo esta actividad y llamo a mainactivity
		startActivity(new Intent(this, MainActivity.class));
		return true;
	}
}
