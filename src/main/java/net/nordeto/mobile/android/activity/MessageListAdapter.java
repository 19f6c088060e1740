/*
 * Backs the chat thread's ListView with messages taken from the shared ChatSession. appendMessages
 * adds the session's pending messages and reloadMessages replaces the list with its recent ones.
 * Both trim the list to 300 entries and then notify the view. getView picks a row layout from each
 * message's type and fills in its text and formatted date.
 */
package net.nordeto.mobile.android.activity;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.ChatSession;
import net.nordeto.mobile.android.core.model.ChatMessage;

/**
 * Keeps a local copy of the session messages for the list; notifyDataSetChanged tells the ListView
 * that registered with it.
 */
public class MessageListAdapter extends BaseAdapter {

	private static final String TAG = MessageListAdapter.class.getSimpleName();
	/**
	 * A raw LinkedList gives cheap removeFirst for trimming. getView casts each entry to
	 * ChatMessage, so only ChatMessage objects may be stored here.
	 */
	private final LinkedList messages = new LinkedList();
	private ChatSession session = ChatSession.getInstance();
	private LayoutInflater inflater;
	private Context context;

	public MessageListAdapter(Context context) {
		this.context = context;
		this.inflater = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	/**
	 * Adds only the messages the session hands over as pending. For example, 298 stored messages
	 * plus 5 pending leave 300, because the 3 oldest are removed.
	 */
	public void appendMessages() {
		List pendingMessages = session.takePendingMessages();
		messages.addAll(pendingMessages);
		// At most 300 messages are kept, oldest removed first.
		while (messages.size() > 300) {
			messages.removeFirst();
		}
		notifyDataSetChanged();
	}

	/**
	 * Clearing first means messages already shown are not added twice when the screen resumes.
	 */
	public void reloadMessages() {
		List recentMessages = session.takeRecentMessages();
		messages.clear();
		messages.addAll(recentMessages);
		while (messages.size() > 300) {
			messages.removeFirst();
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Type 1 uses the "mine" layout and type 2 the "their" layout. Every other type falls back to
	 * the system layout.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView,position:" + position);
		ChatMessage msg = (ChatMessage) getItem(position);
		int messageType = msg.getMsgType();
		int viewResId;
		switch (messageType) {
		case 1:
			viewResId = R.layout.message_list_item_mine;
			break;
		case 2:
			viewResId = R.layout.message_list_item_their;
			break;
		default:
			viewResId = R.layout.message_list_item_system;
		}
		
		LinearLayout layout = new LinearLayout(context);
		// Inflates into a new LinearLayout attached as its parent. Each layout must therefore
		// contain the row text and row date view IDs, or findViewById returns null.
		inflater.inflate(viewResId, layout, true);
		TextView text = layout.findViewById(R.id.message_detail_row_text);
		text.setText(msg.getText());
		
		TextView date = layout.findViewById(R.id.message_detail_row_date);
		date.setText(msg.getFormattedDate());
		return layout;
	}

	/**
	 * IDs are list positions, and trimming shifts those positions, so the IDs cannot be stable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	public boolean isEmpty() {
		return false;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}
}
