/*
 * Handles the main screen's action button. When the session is online it opens the chat thread.
 * When it is offline or not connected it marks the session pending, clears stored messages and the
 * count display, and queues request 1 with the user key. In any other state it does nothing but
 * refresh.
 */
package net.nordeto.mobile.android.activity;

import android.view.View;

import net.nordeto.mobile.android.core.request.Request;

class ActionButtonListener implements View.OnClickListener {
	final MoChatActivity activity;

	ActionButtonListener(MoChatActivity moChatActivity) {
		this.activity = moChatActivity;
	}

	public void onClick(View view) {
		if (activity.session.isOnline()) {
			activity.openThread();
		} else {
			if (activity.session.isOffline() || activity.session.isNotConnected()) {
				activity.session.setPending();
				activity.session.clearMessages();
				activity.updateMessageCount();
				Request connRequest = new Request((short) 1);
				connRequest.put("_token_id_", activity.session.getUserKey());
				activity.client.enqueue(connRequest);
			}
		}
		// Runs after every click, so the button and status text show the connecting state as soon
		// as setPending is called.
		activity.refreshState();
	}
}
