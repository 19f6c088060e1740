/*
 * Receives long clicks on the message list and declines them.
 */
package net.nordeto.mobile.android.activity;

import android.view.View;

class ItemLongClickListener implements View.OnLongClickListener {
	final MoChatThreadActivity activity;
	
	ItemLongClickListener(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	public boolean onLongClick(View view) {
		// Returning false reports the long click as not handled.
		return false;
	}
}
