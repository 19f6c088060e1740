/*
 * Drives the main screen. It shows server statistics, the message count and an action button whose
 * text and enabled state follow the shared session state. Server events reach handleMessage: a
 * TokenEvent or DisconnectedEvent refreshes the state, and a ConnectedEvent starts location
 * reporting and opens the thread screen. One StatisticsTimer thread is shared by all instances.
 * onPause pauses it and onResume wakes it. finish stops MessageService when the session no longer
 * needs it.
 */
package net.nordeto.mobile.android.activity;

import android.content.Intent;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Locale;

import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.MessageActivity;
import net.nordeto.mobile.android.core.remote.client.ServerClient;
import net.nordeto.mobile.android.core.request.Request;
import net.nordeto.mobile.android.core.response.ConnectedEvent;
import net.nordeto.mobile.android.core.response.DisconnectedEvent;
import net.nordeto.mobile.android.core.response.Response;
import net.nordeto.mobile.android.core.response.StatisticsEvent;
import net.nordeto.mobile.android.core.response.TokenEvent;
import net.nordeto.mobile.android.core.service.MessageService;
import net.nordeto.mobile.android.core.tasks.LocationReporter;
import net.nordeto.mobile.android.core.tasks.StatisticsTimer;

public class MoChatActivity extends MessageActivity {

	private static final String TAG = MoChatActivity.class.getSimpleName();
	/**
	 * Static, so one timer and its pause flag survive the activity being recreated.
	 */
	private static final StatisticsTimer statisticsTimer = new StatisticsTimer();
	private static Thread statisticsThread;
	/**
	 * Holds the new-message count, or the total count when there are no new messages.
	 * UnreadClickListener reads it.
	 */
	int unreadCount;
	ServerClient client = ServerClient.getInstance();

	private LinearLayout statisticsLayout;

	private TextView statisticsTotal;

	private TextView statisticsChatting;

	private TextView messageCount;

	private TextView messageCountNew;

	private Button actionButton;

	private TextView statusText;

	final void openThread() {
		Intent i = new Intent(this, MoChatThreadActivity.class);
		startActivity(i);
	}

	/**
	 * The checks run in a fixed order: disconnected, pending, closing, online, and otherwise idle.
	 * A session that matches several states gets the first one, so changing the order changes what
	 * the button shows.
	 */
	final void refreshState() {

		// the user key is a session token, so it is kept out of the log
		Log.d(TAG, "ClientUser:<hidden>");
		if (session.isDisconnected()) {
			Log.d(TAG, "init application...");
			initialize();
		} else if (session.isPending()) {
			Log.d(TAG, "connection ...");
			actionButton.setEnabled(false);
			actionButton
					.setText(getText(R.string.mo_chat_button_text_connecting));
			statusText.setText(getText(R.string.mo_chat_status_connecting));
		} else if (session.isClosing()) {
			Log.d(TAG, "disconnecting ...");
			actionButton.setEnabled(false);
			actionButton
					.setText(getText(R.string.mo_chat_button_text_disconnecting));
			statusText.setText(getText(R.string.mo_chat_status_disconnecting));
		} else if (session.isOnline()) {
			Log.d(TAG, "connected");
			actionButton.setEnabled(true);
			actionButton.setText(getText(R.string.mo_chat_button_text_continue));
			statusText.setText(getText(R.string.mo_chat_status_chatting));
		} else {
			Log.d(TAG, "readyToConnect ...");
			actionButton.setText(getText(R.string.mo_chat_button_text_start));
			actionButton.setEnabled(true);
			statusText.setText(getText(R.string.mo_chat_status_idle));
		}

	}

	/**
	 * The button stays disabled until a later event, such as a TokenEvent, calls refreshState
	 * again.
	 */
	private void initialize() {
		actionButton.setEnabled(false);
		actionButton.setText(getText(R.string.mo_chat_button_text_start));
		statusText.setText(getText(R.string.mo_chat_status_init));
		client.enqueue(new Request((short) 102, (byte) 99));
	}

	private void bindActionButton() {
		this.actionButton.setOnClickListener(new ActionButtonListener(this));
	}

	/**
	 * Example: with 3 new messages, messageCountNew shows 3. With 0 new and 5 in total,
	 * messageCount shows 5. With both at 0, both views are hidden.
	 */
	final void updateMessageCount() {
		unreadCount = session.getNewMessageCount();
		boolean showUnread = true;
		if (unreadCount == 0) {
			showUnread = false;
			unreadCount = session.getMessageCount();
		}
		if (unreadCount > 0) {
			if (showUnread) {
				// display as unread
				messageCountNew.setText("" + unreadCount);
				messageCountNew.setVisibility(View.VISIBLE);
				messageCount.setVisibility(View.INVISIBLE);
			} else {
				messageCount.setText("" + unreadCount);
				messageCount.setVisibility(View.VISIBLE);
				messageCountNew.setVisibility(View.INVISIBLE);
			}
		} else {
			messageCount.setVisibility(View.INVISIBLE);
			messageCountNew.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void handleMessage(Serializable httpMessage) {
		// A StatisticsEvent is shown only when both counts are above zero. Otherwise the previous
		// values, or the hidden layout, remain.
		if (httpMessage instanceof StatisticsEvent) {
			StatisticsEvent event = (StatisticsEvent) httpMessage;

			Log.d(TAG, "onServerMessage:" + httpMessage);
			if (event.getTotalCount() <= 0 || event.getChattingCount() <= 0) {
				return;
			}

			statisticsTotal.setText("" + getText(R.string.statistics_total)
					+ event.getTotalCount());
			statisticsChatting.setText("" + getText(R.string.statistics_chatting)
					+ event.getChattingCount());
			statisticsLayout.setVisibility(View.VISIBLE);

		} else if (httpMessage instanceof TokenEvent) {
			refreshState();
		} else {
			// Events that are neither statistics, tokens nor a Response are ignored. Only a
			// Response reaches updateMessageCount.
			if (!(httpMessage instanceof Response)) {
				return;
			}
			if (httpMessage instanceof ConnectedEvent) {
				// Location reporting runs on its own thread so the Geocoder and LocationManager
				// work stays off the UI thread. After that the chat thread opens.
				Geocoder g = new Geocoder(this, Locale.getDefault());
				Thread t = new Thread(new LocationReporter(
						(LocationManager) getSystemService(LOCATION_SERVICE), g));
				t.start();
				openThread();
			} else if (httpMessage instanceof DisconnectedEvent) {
				refreshState();
			}
			updateMessageCount();
		}
	}

	@Override
	public void finish() {
		Log.d(TAG, "invoking finish...");
		Log.d(TAG, "!application.requireNetwork()="
				+ !(session.isActive()));
		Log.d(TAG,
				"application.isConnectTimeout()="
						+ session.isStalled());
		// The service is stopped when the session is not active, or is active but stalled.
		// Otherwise it keeps running after this screen finishes.
		if (!session.isActive() || session.isStalled()) {
			Log.d(TAG, "stop service...");
			Intent i = new Intent(this, MessageService.class);
			stopService(i);
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mo_chat);
		statisticsLayout = findViewById(R.id.online_status);
		ImageView icon = findViewById(R.id.icon_mail);
		statisticsTotal = findViewById(R.id.online_status_total);
		statisticsChatting = findViewById(R.id.online_status_chatting);
		messageCount = findViewById(R.id.message_count);
		messageCountNew = findViewById(R.id.message_count_new);
		actionButton = findViewById(R.id.mo_chat_action_button);
		statusText = findViewById(R.id.mo_chat_status_text);
		// The shared timer gets its one thread on the first onCreate.
		if (statisticsThread == null) {
			statisticsThread = new Thread(statisticsTimer);
			statisticsThread.start();
		}
		icon.setOnClickListener(new UnreadClickListener(this));

		bindActionButton();
	}

	/**
	 * The timer is paused while this screen is hidden. Chat mode 0 matches the mode set by the
	 * other screens' onPause.
	 */
	protected void onPause() {
		super.onPause();
		session.setChatMode((byte) 0);
		Log.d(TAG, "set display screen:DISPLAY_ACTIVITY_NONE");
		statisticsTimer.setPaused(true);
	}

	protected void onResume() {
		super.onResume();

		session.setChatMode((byte) 2);

		// Clears all notifications, because the counts shown here replace them.
		notificationManager.cancelAll();
		updateMessageCount();
		Log.d(TAG, "set display screen:DISPLAY_ACTIVITY_MO_CHAT");
		refreshState();
		if (statisticsTimer.isPaused()) {
			statisticsTimer.setPaused(false);
			// notify must be called while holding the timer's monitor, or Java throws
			// IllegalMonitorStateException. It wakes a thread waiting on that monitor.
			synchronized (statisticsTimer) {
				statisticsTimer.notify();
			}
		}
	}

	protected void onStart() {
		super.onStart();
	}
}
