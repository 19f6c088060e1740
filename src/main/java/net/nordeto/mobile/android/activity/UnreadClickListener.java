/*
 * Opens the chat thread when the mail icon is tapped, but only if unreadCount is above zero.
 */
package net.nordeto.mobile.android.activity;

import android.view.View;

class UnreadClickListener implements View.OnClickListener {
	final MoChatActivity activity;

	UnreadClickListener(MoChatActivity moChatActivity) {
		this.activity = moChatActivity;
	}

	public void onClick(View view) {
		// Because unreadCount falls back to the total count, this opens whenever any message
		// exists.
		if (activity.unreadCount > 0)
			activity.openThread();
	}
}
