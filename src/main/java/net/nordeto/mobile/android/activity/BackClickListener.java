/*
 * Closes the chat thread screen when its back button is tapped.
 */
package net.nordeto.mobile.android.activity;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final MoChatThreadActivity activity;

	BackClickListener(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	public void onClick(View view) {
		activity.closeThread();
	}
}
