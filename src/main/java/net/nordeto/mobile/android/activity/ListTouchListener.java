/*
 * Receives touch events on the message list and passes every one of them on.
 */
package net.nordeto.mobile.android.activity;

import android.view.MotionEvent;
import android.view.View;

class ListTouchListener implements View.OnTouchListener {
	final MoChatThreadActivity activity;
	
	ListTouchListener(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves the event unconsumed, so the list still scrolls and handles its
		// own clicks.
		return false;
	}
}
