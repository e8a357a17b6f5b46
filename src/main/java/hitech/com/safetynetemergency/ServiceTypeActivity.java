/*
 * Reads the call-type JSON asset and keeps only the top-level group whose key matches
 * CallInformation.serviceType after mapping through mapServiceTypeToJSON. It flattens that group's
 * services into ServiceTypeListItem rows, sorts them by priority and then by accent-free
 * description, and shows them in a ListView. Tapping a row or pressing Next writes the chosen
 * code, app version and build time back into CallInformation. A tap then continues to
 * NoteActivity, while Next continues to AttachmentActivity. The list is filled only in onCreate,
 * so its indices line up with adapter positions.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceTypeActivity extends Activity {

    ListView lstServiceTypes;
    Button goNext, goBack;
    List<ServiceTypeListItem> listData = new ArrayList<ServiceTypeListItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.service_types);

        lstServiceTypes = findViewById(R.id.lstServiceTypes);
        goBack = findViewById(R.id.goBack);
        goNext = findViewById(R.id.goNext);

        goBack.setOnClickListener(buttonClickListener);
        goNext.setOnClickListener(buttonClickListener);

        try {
            JSONObject callTypesData = new JSONObject(getJsonFromAssets(getApplicationContext(), Config.call_types_json));

            for (Iterator<String> itAlertType = callTypesData.keys(); itAlertType.hasNext(); ) {
                String alertTypeKey = itAlertType.next();
                // The asset is nested three levels deep: group, then service, then item.
                // serviceType must be non-null here, because switching on a null String throws
                // NullPointerException.
                if (!alertTypeKey.equals(mapServiceTypeToJSON(CallInformation.serviceType)))
                    continue;

                setTitle(getTitle()+": "+ CallInformation.serviceTypeDescription);

                JSONObject alertType = (JSONObject) callTypesData.get(alertTypeKey);
                for (Iterator<String> itService = alertType.keys(); itService.hasNext(); ) {
                    String serviceKey = itService.next();
                    // The "_icon" entry is skipped so that it is never cast to a service object.
                    if (serviceKey.equals("_icon"))
                        continue;

                    JSONObject service = (JSONObject) alertType.get(serviceKey);

                    for (Iterator<String> it = service.keys(); it.hasNext(); ) {
                        String key = it.next();
                        // Each item key becomes the row's Code, which is the value stored as the
                        // service type when the row is chosen.
                        JSONObject item = (JSONObject) service.get(key);
                        ServiceTypeListItem listItem = new ServiceTypeListItem();
                        listItem.Icon = item.getString("icon");
                        listItem.GroupTitle = "";
                        listItem.Code = key;
                        listItem.Description = item.getString("desc");
                        // Items without a priority get 99, so they sort after any item with a
                        // smaller number.
                        listItem.Priority = item.has("priority") ? item.getInt("priority") : 99;

                        listData.add(listItem);
                    }
                }

                // Sorting runs inside the group loop, but object keys are unique, so at most one
                // group matches and the sort happens once. Equal priorities fall back to
                // description order with accents stripped, so "Ámbar" sorts as "Ambar", ahead of
                // "Bomba".
                Collections.sort(listData, new Comparator<ServiceTypeListItem>() {
                    public int compare(ServiceTypeListItem o1, ServiceTypeListItem o2) {
                        int diff = o1.Priority - o2.Priority;
                        if (diff != 0)
                            return diff;
                        return removeAccents(o1.Description).compareTo(removeAccents(o2.Description));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ServiceTypesAdapter adapter = new ServiceTypesAdapter(this, listData);

        lstServiceTypes.setAdapter(adapter);
        lstServiceTypes.setSelection(0); // Select the first item on start

        getActionBar().setDisplayHomeAsUpEnabled(true);

        lstServiceTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The tapped position i indexes listData directly, which matches the adapter
                // because both use the same list.
                CallInformation.serviceType = listData.get(i).Code;
                CallInformation.buildVersion = Tools.getAppVersion(ServiceTypeActivity.this);
                CallInformation.buildTimeStamp = Tools.formatDateTime(new Date(BuildConfig.TIMESTAMP));

                Intent intent = new Intent(ServiceTypeActivity.this, NoteActivity.class);
                startActivity(intent);
                finish();
            }
        });

        MainActivity.showApplicationLogo(this);
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and the regex
     * deletes the marks, so "Médico" becomes "Medico"; null stays null.
     */
    public static String removeAccents(String text) {
        return text == null? null:
                Normalizer.normalize(text, Normalizer.Form.NFD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.showApplicationLogo(this);
    }

    /**
     * "M" maps to "Médico", "C" and "F" share "Protección Civil", and every other code, including
     * an empty one, falls to "Seguridad".
     */
    public String mapServiceTypeToJSON(String ser)
    {
        switch (ser) {
            case "M":
                return "Médico";
           case "C":
            case "F":
                return "Protección Civil";
        }
        return "Seguridad";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the home-up arrow enabled in onCreate, just closes the screen.
        finish();
        return true;
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.goNext:
                    // Next uses the list's selected position rather than a tapped one.
                    CallInformation.serviceType = listData.get(lstServiceTypes.getSelectedItemPosition()).Code;
                    CallInformation.buildVersion = Tools.getAppVersion(ServiceTypeActivity.this);
                    CallInformation.buildTimeStamp = Tools.formatDateTime(new Date(BuildConfig.TIMESTAMP));

                    Intent intent = new Intent(ServiceTypeActivity.this, AttachmentActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case R.id.goBack:
                    finish();
                    break;
            }
        }
    };


    /**
     * Reads the whole asset in one call sized by available() and decodes it as UTF-8; it returns
     * null if opening or reading throws IOException.
     */
    public static String getJsonFromAssets(Context context, String fileName) {
        String jsonString;
        try {
            InputStream is = context.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            jsonString = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return jsonString;
    }
}
