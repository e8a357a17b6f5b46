/*
 * Shows the call history kept in the "call_history" setting. The setting stores one
 * "callId|timestamp" entry per line. The entries are parsed into CallHistoryListItem objects and
 * shown through a CallHistoryAdapter. The menu can erase the setting after confirmation, and any
 * other menu item closes the screen.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CallHistoryActivity extends Activity {
  ListView lstCallHistory;
  SharedPreferences prefs;
  List<CallHistoryListItem> listData = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.call_history);

    lstCallHistory = findViewById(R.id.lstData);

    // Get the settings.
    prefs = getSharedPreferences("safetynetEmergency", MODE_PRIVATE);
    String callHistory = prefs.getString("call_history", "");

    // split takes a regular expression, so both separators are quoted. An unquoted "|" would match
    // the empty string and split between every character.
    String[] callHistoryEntries = callHistory.split(Pattern.quote("\n"));
    for (String entry : callHistoryEntries) {
      if (!entry.trim().isEmpty()) {
        String[] params = entry.split(Pattern.quote("|"));
        // Lines that do not have exactly one "|" are skipped, as are blank lines.
        if (params.length == 2) {
          CallHistoryListItem listItem = new CallHistoryListItem();
          listItem.CallId = params[0];
          listItem.TimeStamp = params[1];
          listData.add(listItem);
        }
      }
    }
    // When no entry parses, a single placeholder row is shown; its TimeStamp stays null.
    if (listData.size() == 0) {
      CallHistoryListItem listItem = new CallHistoryListItem();
      listItem.CallId = "No calls recorded";
      listData.add(listItem);
    }

    CallHistoryAdapter adapter = new CallHistoryAdapter(this, listData);
    lstCallHistory.setAdapter(adapter);
    lstCallHistory.setSelection(0);

    getActionBar().setDisplayHomeAsUpEnabled(true);
    MainActivity.showApplicationLogo(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MainActivity.showApplicationLogo(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_call_history, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Any item other than "clear call history" closes the activity.
    int id = item.getItemId();

    // Clearing writes an empty string and clears the adapter, so the list stays empty and shows no
    // placeholder until the screen is created again.
    if (id == R.id.action_clear_call_history) {
      new AlertDialog.Builder(this)
        .setTitle(getResources().getString(R.string.confirmation_title))
        .setMessage(getResources().getString(R.string.confirm_clear_call_history))
        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
          // Remove the call history.
          prefs.edit().putString("call_history", "").apply();
          CallHistoryAdapter adapter = (CallHistoryAdapter) lstCallHistory.getAdapter();
          adapter.clear();
        })
        .setNegativeButton(android.R.string.no, (dialog, whichButton) -> {
        })
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();

      return true;
    }

    // This includes the home/up button enabled in onCreate.
    finish();
    return true;
  }
}
