/*
 * Sends the typed message when the keyboard's editor action, such as Done or Send, fires in the
 * input field.
 */
package net.nordeto.mobile.android.activity;

import android.view.KeyEvent;
import android.widget.TextView;

class EditorActionListener implements TextView.OnEditorActionListener {
	final MoChatThreadActivity activity;

	EditorActionListener(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		activity.sendMessage();
		// Returning false leaves the event unconsumed, so the editor's default handling still
		// runs.
		return false;
	}
}
