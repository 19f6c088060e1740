/*
 * Receives item clicks on the chat thread's message list and takes no action on them.
 */
package net.nordeto.mobile.android.activity;

import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final MoChatThreadActivity activity;

	ItemClickListener(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	/**
	 * Left empty, so tapping a message has no effect.
	 */
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {

	}
}
