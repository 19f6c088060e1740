/*
 * Drives the chat thread's action button, which both disconnects and reconnects. When the session
 * is online it asks for confirmation in a dialog whose buttons are handled by
 * ConfirmDisconnectListener and CancelDisconnectListener. In every other state it starts a new
 * connection at once.
 */
package net.nordeto.mobile.android.activity;

import android.app.AlertDialog;
import android.view.View;

import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.request.Request;

class DisconnectClickListener implements View.OnClickListener {
	final MoChatThreadActivity activity;

	DisconnectClickListener(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	public void onClick(View view) {
		if (activity.session.isOnline()) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.mo_chat_dialog_disconnect_title)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(
							R.string.mo_chat_dialog_disconnect_ok,
							new ConfirmDisconnectListener(this))
					.setNegativeButton(
							R.string.mo_chat_dialog_disconnect_cancel,
							new CancelDisconnectListener(this)).show();
		} else {
			// This repeats ActionButtonListener's connect steps without its state check, then
			// returns to the main screen, which shows the pending state.
			activity.session.setPending();
			activity.session.clearMessages();
			Request connRequest = new Request((short) 1);
			connRequest.put("_token_id_", activity.session.getUserKey());
			activity.client.enqueue(connRequest);
			activity.closeThread();
		}
	}
}
