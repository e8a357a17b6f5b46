/*
 * Renders chat rows from ChatDataModel items, reusing recycled row views through a ViewHolder kept
 * in each view's tag. Each row's status decides its side of the screen, which icon shows and the
 * timestamp label. Received messages align left and all other statuses right.
 */
package hitech.com.safetynetemergency;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class ChatDataAdapter extends ArrayAdapter<ChatDataModel>
{
	/**
	 * Held alongside the list given to the superclass; getView reads rows through getItem.
	 */
	private ArrayList<ChatDataModel> dataSet;
	Context mContext;

	// View lookup cache
	private static class ViewHolder
	{
		TextView message;
		TextView timestamp;
		ImageView msg_icon_sent;
		ImageView msg_icon_failed;
		ProgressBar sending_now;
	}

	public ChatDataAdapter(ArrayList<ChatDataModel> data, Context context)
	{
		super(context, R.layout.chat_row_item, data);
		this.dataSet = data;
		this.mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Get the data item for this position
		ChatDataModel dataModel = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder viewHolder; // view lookup cache stored in tag

		if (convertView == null)
		{

			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.chat_row_item, parent, false);
			viewHolder.message = convertView.findViewById(R.id.message);
			viewHolder.timestamp = convertView.findViewById(R.id.timestamp);
			viewHolder.msg_icon_sent = convertView.findViewById(R.id.msg_icon_sent);
			viewHolder.msg_icon_failed = convertView.findViewById(R.id.msg_icon_failed);
			viewHolder.sending_now = convertView.findViewById(R.id.sending_now);

			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Recycled rows keep their old layout rules, so each alignment is both added and removed.
		// A row first drawn as Received gets ALIGN_PARENT_LEFT; reused for a NowSending message,
		// it gains ALIGN_PARENT_RIGHT and loses ALIGN_PARENT_LEFT.
		RelativeLayout.LayoutParams lp_message = ((RelativeLayout.LayoutParams)viewHolder.message.getLayoutParams());
		RelativeLayout.LayoutParams lp_time = ((RelativeLayout.LayoutParams)viewHolder.timestamp.getLayoutParams());

		lp_message.addRule(dataModel.status == MessageStatus.Received ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		lp_time.addRule(dataModel.status == MessageStatus.Received ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);

		lp_message.removeRule(dataModel.status == MessageStatus.Received ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
		lp_time.removeRule(dataModel.status == MessageStatus.Received ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);

		// Sent shows the sent icon, FailedToSend the failed icon, NowSending the spinner, and
		// Received none of them.
		viewHolder.msg_icon_sent.setVisibility(dataModel.status == MessageStatus.Sent ? View.VISIBLE : View.GONE);
		viewHolder.msg_icon_failed.setVisibility(dataModel.status == MessageStatus.FailedToSend ? View.VISIBLE : View.GONE);
		viewHolder.sending_now.setVisibility(dataModel.status == MessageStatus.NowSending ? View.VISIBLE : View.GONE);
		viewHolder.message.setText(dataModel.getMessage());

		// Only Received and Sent get a label; for NowSending and FailedToSend the prefix is empty,
		// so the text starts with a space before the date. forceTime is passed as true.
		viewHolder.timestamp.setText((dataModel.status == MessageStatus.Received ? mContext.getResources().getString(R.string.str_received) : dataModel.status == MessageStatus.Sent ? mContext.getResources().getString(R.string.str_sent) : "") + " " + formatDate(dataModel.getTimeStamp(), true));

		// Return the completed view to render on screen
		return convertView;
	}

	/**
	 * Delegates to Tools.formatDate with the context given to the constructor.
	 */
	private String formatDate(Date date, boolean forceTime)
	{
        return Tools.formatDate(mContext, date, forceTime);
    }	
}
