/*
 * Runs the text chat for an emergency call over a WebSocketConnection, with this activity as the
 * handler for its status changes, incoming messages and failures. The call identifiers and the
 * message cache are static, so they outlive the activity: onDestroy saves the shown messages under
 * oldCALL_ID, and the next onCreate for the same CALL_ID restores them. Once a call is seen as
 * closed, its ID goes into closedCALL_ID and no later instance reconnects for it. Sending appends
 * a NowSending row, queues a "chat" request, and later marks the row Sent or FailedToSend by
 * watching the connection's outgoing queue. A lost connection starts a Handler loop that retries
 * every 15 seconds until CONNECTED or CLOSED stops it.
 */
package hitech.com.safetynetemergency;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChatActivity extends Activity implements WebSocketConnection.WebSocketHandler
{
    /**
     * Read only when onCreate builds the connection, so a change affects only instances created
     * afterward.
     */
    public static String SERVER_SOCKET_URL = "ws://server.example:49161/call/00000000-0000-0000-0000-000000000000";
    /**
     * While this and closedCALL_ID are both empty, the two compare equal and needConnection is
     * computed as false, so no socket is opened for a call without an ID.
     */
    public static String CALL_ID = "";
    public static String closedCALL_ID = ""; //then CLOSED id are saved here
    public static String oldCALL_ID = "";
    /**
     * Snapshot of the chat rows written by onDestroy and consumed by the next onCreate whose
     * CALL_ID matches oldCALL_ID.
     */
    public static ArrayList<ChatDataModel> oldMessages;


	ListView messages;
	EditText new_message_text;
	private WebSocketConnection mServerConnection;
	ChatDataAdapter adapter;
	ImageView send_btn;
	LinearLayout pnl_no_connection, pnl_send_message;
	SharedPreferences prefs;

	/**
	 * Gates connecting in onResume and in the retry runnable; UpdateConnectionStatus clears it
	 * once the call is closed.
	 */
	boolean needConnection = true;

    /**
     * Milliseconds used both for the first retry delay and for each repeat.
     */
    private int mReconnectInterval = 15000; // 15 seconds
    private Handler mReconnectHandler;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		messages = findViewById(R.id.messages);
		new_message_text = findViewById(R.id.new_message_text);
		send_btn = findViewById(R.id.send_btn);
		pnl_no_connection = findViewById(R.id.pnl_no_connection);
		pnl_send_message = findViewById(R.id.pnl_send_message);
		
		send_btn.setOnClickListener(buttonClickListener);

        ArrayList<ChatDataModel> dataModels = new ArrayList<>();
        // Earlier rows come back only when a cache exists, it belongs to the same call and the
        // call ID is non-empty; otherwise the chat starts with CallInformation.notes shown as one
        // received message.
        if(oldMessages!=null && CALL_ID.equals(oldCALL_ID))
        {
            if(CALL_ID!=null && !CALL_ID.equals("")) {
                for (int i=0; i< oldMessages.size(); i++)
                    dataModels.add(oldMessages.get(i));
                // Emptying the cache makes the restore happen once; onDestroy writes a fresh list
                // before the next instance needs it.
                oldMessages.clear();
            }
            else
                dataModels.add(new ChatDataModel(new Date(), CallInformation.notes, MessageStatus.Received));
        }
        else
            dataModels.add(new ChatDataModel(new Date(), CallInformation.notes, MessageStatus.Received));

        // A call whose ID was recorded as closed starts without a connection, so its screen only
        // shows history.
        needConnection = !CALL_ID.equals(closedCALL_ID);

        adapter = new ChatDataAdapter(dataModels, getApplicationContext());
        messages.setAdapter(adapter);
        prefs = getSharedPreferences("safetynetEmergency", Context.MODE_PRIVATE);

        // The connection is only built here; connecting waits for onResume, which always follows
        // onCreate.
        mServerConnection = new WebSocketConnection(SERVER_SOCKET_URL);
		setTitle(getString(R.string.title_activity_chat) + " " + CALL_ID);

		new_message_text.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Fires on the keyboard's Done action or on the key-down of a hardware Enter key;
				// returning true consumes the event so it is not handled again.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					sendMessage(v);
					return true;
				}

				return false;
			}
		});
		
		MainActivity.showApplicationLogo(this);


    }

    @Override
    public void onDestroy()
    {

        //Before closing activity - I save old data if Call is not closed
        oldCALL_ID = CALL_ID;
        // The rows are copied into a new list so the cache is separate from the adapter that goes
        // away with this instance.
        oldMessages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            oldMessages.add(adapter.getItem(i));
        }
        super.onDestroy();
        // Cancels pending retries so the Handler does not reconnect after the screen is gone.
        stopReconnectionTask();
        // The socket is closed with the screen
        try
        {
            mServerConnection.disconnect();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
		MainActivity.showApplicationLogo(this);

        needConnection = !CALL_ID.equals(closedCALL_ID);
        if (needConnection)
        {
            // The isConnected check avoids a second connect when returning to a screen whose
            // socket is still open.
            if(!mServerConnection.isConnected)
                mServerConnection.connect(this);
        }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

    //Restart reconnections
    void startReconnectionTask()
    {
        // The Handler is created on the thread of the first call, and the retry runnable runs on
        // that thread's looper.
        if (mReconnectHandler == null)
            mReconnectHandler = new Handler();
        // At most one attempt is pending, however often the connection is reported lost
        mReconnectHandler.removeCallbacks(mReconnectStatusChecker);
        mReconnectHandler.postDelayed(mReconnectStatusChecker, mReconnectInterval);
    }

    void stopReconnectionTask()
    {
        if (mReconnectHandler != null)
        {
            mReconnectHandler.removeCallbacks(mReconnectStatusChecker);
        }
    }

    //Periodic reconnection attempt
    Runnable mReconnectStatusChecker = new Runnable()
    {
        // Connects on the UI thread only while needConnection holds, but re-posts itself in the
        // finally block on every run, so polling continues at each interval, even after an
        // exception, until stopReconnectionTask removes it.
        @Override
        public void run()
        {
            try
            {
                if (needConnection)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            try
                            {
                            	//Try to reconnect
                            	mServerConnection.connect(ChatActivity.this);
                            } catch (Exception ex)
                            {
                                System.out.println(ex.getMessage());
                            }
                        }
                    });
                }
            } finally
            {
                mReconnectHandler.postDelayed(mReconnectStatusChecker, mReconnectInterval);
            }
        }
    };


    private View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.send_btn:
					sendMessage(v);
					break;

                default:
                    break;
			}
		}
	};

	@Override
	public void onFailure(Throwable e)
	{
        // The status update and retry scheduling run on the UI thread, while the disconnect below
        // runs at once on the calling thread, so it may happen before that runnable.
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    //Se cerro la conexion
                    try
                    {
                        stopReconnectionTask();
                        UpdateConnectionStatus(WebSocketConnection.ConnectionStatus.DISCONNECTED);
                        if (!closedCALL_ID.equals(CALL_ID))
                            startReconnectionTask();

                    } catch (Exception ex)
                    {
                        System.out.println(ex.getMessage());
                    }
                }
            });
            //Close connection
            mServerConnection.disconnect();

        } catch (Exception ex)
        {
            System.out.println(ex.getMessage());
        }
	}

	@Override
	public void onNewMessage(String message)
	{

        try
        {
            // Expects an object whose "params" array holds a UTC timestamp string at index 0 and
            // the text at index 1. A message that is not JSON or lacks these throws, is only
            // printed, and is dropped.
            JSONTokener newTokener = new JSONTokener(message);
            JSONObject rpcObject = new JSONObject(newTokener);
            JSONArray params = rpcObject.getJSONArray("params");
            final ChatDataAdapter adapter = ((ChatDataAdapter)messages.getAdapter());
            final String messageText = params.getString(1);

            adapter.add(new ChatDataModel(Tools.parseUtcDate(params.getString(0)), messageText, MessageStatus.Received));

            // Accessibility services announce the received text, prefixed with the
            // message_received string.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        AccessibilityManager manager = (AccessibilityManager) getApplicationContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
                        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        event.getText().add(getResources().getString(R.string.message_received) + " " + messageText);
                        event.setContentDescription(null);
                        manager.sendAccessibilityEvent(event);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            });


            // The list is refreshed on the UI thread, since a ListView adapter's change
            // notification must run there.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            });
        }catch(Exception ex)
        {
            System.out.println(ex.getMessage());
        }
	}

	@Override
	public void onStatusChange(WebSocketConnection.ConnectionStatus status)
	{
        // Every status reported by the connection goes through UpdateConnectionStatus.
        UpdateConnectionStatus(status);
    }

    private void UpdateConnectionStatus(WebSocketConnection.ConnectionStatus status) {
	    //in this case call is closed and I will never reconnect
        if (status == WebSocketConnection.ConnectionStatus.CLOSED || CALL_ID.equals(closedCALL_ID))
        {
            // Reached when the server reports CLOSED or this CALL_ID is already recorded as
            // closed. Storing closedCALL_ID keeps needConnection false for this call in later
            // onCreate and onResume calls.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pnl_send_message.setVisibility(View.GONE);
                    pnl_no_connection.setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_call_closed).setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_connection_lost).setVisibility(View.GONE);
                }
            });
            needConnection = false;
            try
            {
                mServerConnection.disconnect();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            closedCALL_ID = CALL_ID;
            stopReconnectionTask();
        } else if (status == WebSocketConnection.ConnectionStatus.CONNECTED)
        {
            // Once connected, the input panel returns and any pending retry is cancelled.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pnl_no_connection.setVisibility(View.GONE);
                    pnl_send_message.setVisibility(View.VISIBLE);
                }
            });
            stopReconnectionTask();
        } else
        {
            // Any other status, such as the DISCONNECTED sent from onFailure, shows the
            // connection-lost text and restarts retries while the call is still open.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    pnl_send_message.setVisibility(View.GONE);
                    pnl_no_connection.setVisibility(View.VISIBLE);
                    findViewById(R.id.txt_call_closed).setVisibility(View.GONE);
                    findViewById(R.id.txt_connection_lost).setVisibility(View.VISIBLE);
                }
            });
            if (needConnection)
                startReconnectionTask();
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item ends here: the task goes to the back and MainActivity is brought
		// forward; this activity is not finished by this method.
		moveTaskToBack(true);

		//Bring MainActivity back to the front
		Intent intent = new Intent(getApplicationContext(),MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		return true;
	}

	private void SendChatMessage(String message)
	{
		// The array is positional: index 0 is CALL_ID, 1 the empty password, 2 to 19 the device,
		// position and address fields, 20 the message text and 21 to 24 nulls. Unlike
		// CallInformation.toJSONArray, positionTimeStamp comes before accuracy here.
		JSONArray params = new JSONArray();
		params.put(CALL_ID);
		params.put(""); //password
    	params.put(CallInformation.devicePhoneNumber);
    	params.put(CallInformation.deviceLocaleID);
		params.put(CallInformation.latitude);
		params.put(CallInformation.longitude);
		params.put(CallInformation.positionTimeStamp);
		params.put(CallInformation.accuracy);
		params.put(CallInformation.altitude);
		params.put(CallInformation.altitudeAccuracy);
		params.put(CallInformation.horizontalVelocity);
		params.put(CallInformation.verticalVelocity);
		params.put(CallInformation.heading);
		params.put(CallInformation.streetAddress);
		params.put(CallInformation.apartment);
		params.put(CallInformation.city);
		params.put(CallInformation.county);
		params.put(CallInformation.state);
		params.put(CallInformation.country);
		params.put(CallInformation.postalCode);
		params.put(message);
		params.put(null);
		params.put(null);
		params.put(null);
		params.put(null);
		
		// The request is built by string concatenation around params.toString(), which writes null
		// entries as JSON null.
		String req ="{\"method\":\"chat\",\"params\":" + params.toString() + ",\"id\":null}";
		mServerConnection.sendMessage(req);
	}
	
	private void sendMessage(View touchedView)
	{
        // The context is captured here for the accessibility lookup that later runs on the UI
        // thread.
        final Context context = touchedView.getContext();

        // The row is added as NowSending before sending, so the spinner shows at once.
        final ChatDataModel model = new ChatDataModel(new Date(), new_message_text.getText().toString(), MessageStatus.NowSending);
        ChatDataAdapter adapter = ((ChatDataAdapter)messages.getAdapter());
		adapter.add(model);
		adapter.notifyDataSetChanged();

        SendChatMessage(new_message_text.getText().toString());
        // Passing the row count scrolls the list to its end, where the new row is.
        messages.setSelection(messages.getAdapter().getCount());
        new_message_text.setText("");

        // The wait for the queue to drain runs on a pool thread, so the UI stays responsive
        Handler h = new Handler();
        // After 500 ms, a pool thread checks every 100 ms while the queue is non-empty and the
        // socket is connected. If the connection drops with one request still queued, the loop
        // ends with queueSize 1 and the row becomes FailedToSend. The result reflects the whole
        // queue, not only this message.
        h.postDelayed(() -> AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            public void run() {
                while (mServerConnection.queueSize() > 0 && mServerConnection.isConnected) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
                // Still queued: the connection was lost before the message went out
                final boolean transmitted = mServerConnection.queueSize() == 0;

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            model.status = transmitted ? MessageStatus.Sent : MessageStatus.FailedToSend;
                            adapter.notifyDataSetChanged();
                            if (!transmitted)
                                return;

                            try
                            {
                                AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                                event.getText().add(getResources().getString(R.string.message_sent));
                                event.setContentDescription(null);
                                manager.sendAccessibilityEvent(event);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        } catch (Exception ex)
                        {
                            System.out.println(ex.getMessage());
                        }
                    }
                });
            }
        }), 500);

    }
}
