/*
 * Sends a typing notice on a key event in the input field, rate-limited by the session's send
 * timeout.
 */
package net.nordeto.mobile.android.activity;

import android.view.KeyEvent;
import android.view.View;

class InputKeyListener implements View.OnKeyListener {
	final MoChatThreadActivity activity;
	
	InputKeyListener(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// sendTypingEvent records the send time, so further key events send nothing until
		// isSendTimeout is true again.
		if (activity.session.isSendTimeout()) {
			activity.sendTypingEvent();
		}
		// The key is never consumed, so typing into the field works normally.
		return false;
	}
}
