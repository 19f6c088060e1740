package net.nordeto.mobile.android.activity;

import android.text.Editable;
import android.text.TextWatcher;

class InputTextWatcher implements TextWatcher {
	final MoChatThreadActivity activity;

	InputTextWatcher(MoChatThreadActivity moChatThreadActivity) {
		this.activity = moChatThreadActivity;
	}

	/**
	 * Soft keyboards send no key events, so entered text sends the typing event as
	 * InputKeyListener does, only when the session reports a send timeout. Clearing the input
	 * sends nothing.
	 */
	public void afterTextChanged(Editable text) {
		if (text.length() > 0 && activity.session.isSendTimeout()) {
			activity.sendTypingEvent();
		}
	}

	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}
}
