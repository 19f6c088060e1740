/*
 * Confirms a disconnect from the chat thread's dialog. It marks the session closing, shows the
 * disconnecting text, disables both buttons, queues request -1 with the user key, and closes the
 * thread.
 */
package net.nordeto.mobile.android.activity;

import android.content.DialogInterface;

import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.request.Request;

class ConfirmDisconnectListener implements DialogInterface.OnClickListener {
	final DisconnectClickListener dialogOwner;

	ConfirmDisconnectListener(DisconnectClickListener disconnectClickListener) {
		this.dialogOwner = disconnectClickListener;
	}

	public void onClick(DialogInterface dialog, int buttonId) {
		// The session is set closing before the request is queued, so the main screen's
		// refreshState shows the disconnecting state when the user returns to it.
		this.dialogOwner.activity.session.setClosing();
		this.dialogOwner.activity
				.actionButton
				.setText(this.dialogOwner.activity
						.getText(R.string.mo_chat_thread_button_text_disconnecting));
		this.dialogOwner.activity.actionButton.setEnabled(false);
		this.dialogOwner.activity.sendButton.setEnabled(false);
		Request request = new Request((short) -1);
		request.put("_token_id_", this.dialogOwner.activity.session.getUserKey());
		this.dialogOwner.activity.client.enqueue(request);
		this.dialogOwner.activity.closeThread();
	}
}
