/*
 * Forwards broadcast intents to the activity that created it, passing the Serializable extra named
 * "__MESSAGE__" to handleMessage; intents without that extra are ignored.
 */
package net.nordeto.mobile.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public class MessageReceiver extends BroadcastReceiver {
    final MessageActivity activity;

    protected MessageReceiver(MessageActivity messageActivity) {
        this.activity = messageActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable message = intent.getSerializableExtra("__MESSAGE__");
        if (message != null) activity.handleMessage(message);
    }
}
