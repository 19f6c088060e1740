/*
 * Sends the typed message when the send button is tapped, using the same path as the keyboard
 * action.
 */
package net.nordeto.mobile.android.activity;

import android.view.View;

class SendClickListener implements View.OnClickListener {
	final MoChatThreadActivity activity;

	SendClickListener(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	public void onClick(View view) {
		activity.sendMessage();
	}
}
