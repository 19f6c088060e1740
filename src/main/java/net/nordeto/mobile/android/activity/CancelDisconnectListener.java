/*
 * Answers the negative button of the disconnect dialog by doing nothing, so the session and screen
 * stay as they were.
 */
package net.nordeto.mobile.android.activity;

import android.content.DialogInterface;

class CancelDisconnectListener implements DialogInterface.OnClickListener {
	final DisconnectClickListener dialogOwner;
	
	CancelDisconnectListener(DisconnectClickListener disconnectClickListener) {
		this.dialogOwner = disconnectClickListener;
	}

	/**
	 * The AlertDialog dismisses itself on any button click, so this method needs no body.
	 */
	public void onClick(DialogInterface dialog, int buttonId) {
	}
}
