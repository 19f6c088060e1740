/*
 * Drives the chat thread screen. It sends typed messages, shows messages through
 * MessageListAdapter, and sends typing notices. Each outgoing message is stored in the session
 * first and then shown from its pending queue before the request is queued. handleMessage shows a
 * toast for a HeartbeatEvent and, for any Response, appends pending messages. A DisconnectedEvent
 * also switches the action button to connect. onResume reloads recent messages and resets the
 * new-message count.
 */
package net.nordeto.mobile.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.Serializable;

import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.MessageActivity;
import net.nordeto.mobile.android.core.model.ChatMessage;
import net.nordeto.mobile.android.core.remote.client.ServerClient;
import net.nordeto.mobile.android.core.request.Request;
import net.nordeto.mobile.android.core.response.DisconnectedEvent;
import net.nordeto.mobile.android.core.response.HeartbeatEvent;
import net.nordeto.mobile.android.core.response.Response;

public class MoChatThreadActivity extends MessageActivity {

	private static final String TAG = MoChatThreadActivity.class.getSimpleName();
	ServerClient client = ServerClient.getInstance();

	private ListView messageList;

	private MessageListAdapter messageAdapter;

	private EditText inputEdit;

	private Button backButton;

	/**
	 * Package-private so that ConfirmDisconnectListener can change the text and enabled state of
	 * this button and sendButton.
	 */
	Button actionButton;

	Button sendButton;

	/**
	 * Queues request 106 and records the time, which InputKeyListener checks through
	 * isSendTimeout.
	 */
	final void sendTypingEvent() {
		Log.d(TAG, "send typing event ... ");
		Request request = new Request((short) 106);
		request.put("_token_id_", this.session.getUserKey());
		this.client.enqueue(request);
		this.session.setLastSendTime(System.currentTimeMillis());
	}

	final void sendMessage() {
		String text = inputEdit.getText().toString();
		// Empty input is ignored. Text over 100 characters, for example 101, shows a toast and
		// stays in the field so the user can shorten it.
		if ((text == null) || (text.length() <= 0)) {
			return;
		}
		if (text.length() > 100) {
			Toast.makeText(
					getApplicationContext(),
					getText(R.string.mo_chat_message_message_2long),
					Toast.LENGTH_SHORT).show();
			return;
		}
		ChatMessage msg = new ChatMessage((short) 1, text);
		// Adding to the session before appendMessages lets the adapter take the new message from
		// the pending queue, so it appears before the server replies.
		session.addMessage(msg);
		messageList.setVisibility(View.GONE);
		messageAdapter.appendMessages();
		messageList.setVisibility(View.VISIBLE);
		// Selecting the last position scrolls the list to the newest message.
		messageList.setSelection(messageAdapter.getCount() - 1);
		inputEdit.setText("");
		Request request = new Request((short) 104);
		request.put("_token_id_", session.getUserKey());
		request.put("_h_", 1);
		request.put("_message_", text);
		client.enqueue(request);
	}

	final void closeThread() {
		finish();
	}

	@Override
	protected void handleMessage(Serializable httpMessage) {
		// Events other than a Response change no messages. A HeartbeatEvent only shows the typing
		// toast.
		if (!(httpMessage instanceof Response)) {
			if (httpMessage instanceof HeartbeatEvent) {
				Toast.makeText(getApplicationContext(), getText(R.string.mo_chat_message_typing),
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// After a disconnect, sending is blocked and the action button becomes a connect button
		// again.
		if (httpMessage instanceof DisconnectedEvent) {
			actionButton
					.setText(getText(R.string.mo_chat_thread_button_text_connect));
			sendButton.setEnabled(false);
			actionButton.setEnabled(true);
		}

		// Every Response, including a DisconnectedEvent, appends any pending messages and scrolls
		// to the end.
		messageList.setVisibility(View.GONE);
		messageAdapter.appendMessages();
		messageList.setVisibility(View.VISIBLE);
		messageList.setSelection(messageAdapter.getCount() - 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mo_chat_thread);
		backButton = findViewById(R.id.chat_thread_button_back);

		actionButton = findViewById(R.id.chat_thread_button_action);
		sendButton = findViewById(R.id.message_send_button);
		inputEdit = findViewById(R.id.message_input_edit_text);

		backButton.setOnClickListener(new BackClickListener(this));
		// The label is set once here. Later changes come from handleMessage and
		// ConfirmDisconnectListener.
		if (session.isOnline())
			actionButton
					.setText(getText(R.string.mo_chat_thread_button_text_disconnect));
		else {
			actionButton
					.setText(getText(R.string.mo_chat_thread_button_text_connect));
		}
		actionButton.setOnClickListener(new DisconnectClickListener(this));
		inputEdit.setOnEditorActionListener(new EditorActionListener(this));
		inputEdit.setOnKeyListener(new InputKeyListener(this));
		inputEdit.addTextChangedListener(new InputTextWatcher(this));
		sendButton.setOnClickListener(new SendClickListener(this));
		messageList = findViewById(R.id.messages);
		messageList.setOnItemClickListener(new ItemClickListener(this));
		messageList.setOnLongClickListener(new ItemLongClickListener(this));
		messageList.setOnTouchListener(new ListTouchListener(this));
		
		// The adapter starts empty and is filled by reloadMessages in onResume.
		messageAdapter = new MessageListAdapter(this);

		messageList.setAdapter(messageAdapter);
	}

	protected void onPause() {
		super.onPause();
		session.setChatMode((byte) 0);
		Log.d(TAG, "set display screen:DISPLAY_ACTIVITY_NONE");
	}

	protected void onResume() {
		super.onResume();
		notificationManager.cancelAll();
		// Reloading comes before resetNewMessageCount, so the messages that were counted as new
		// are already on the screen.
		session.setChatMode((byte) 3);
		messageList.setVisibility(View.GONE);
		messageAdapter.reloadMessages();
		messageList.setVisibility(View.VISIBLE);
		messageList.setSelection(messageAdapter.getCount() - 1);
		session.resetNewMessageCount();
		Log.d(TAG, "set display screen:DISPLAY_ACTIVITY_MO_CHAT_THREAD");
	}
}
