/*
 * Base activity that, on creation, restores the shared ChatSession from the private "application"
 * preferences, fetches the notification service and registers a MessageReceiver for the
 * "__message_from_Server__" broadcast action. Received payloads reach handleMessage, which
 * subclasses override.
 */
package net.nordeto.mobile.android.core;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.os.Bundle;

import java.io.Serializable;

public abstract class MessageActivity extends Activity {
    public ChatSession session;
    protected MessageReceiver messageReceiver = new MessageReceiver(this);
    protected NotificationManager notificationManager;

    /**
     * Call By registered Receiver.
     */
    protected void handleMessage(Serializable message) {

    }

    @Override
    public void finish() {
        unregisterReceiver(messageReceiver);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // finish already unregisters the receiver when the activity is finishing, so this only
        // unregisters otherwise; Android throws IllegalArgumentException on a second unregister.
        if (!isFinishing()) unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = ChatSession.restore(getSharedPreferences("application", MODE_PRIVATE));
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("__message_from_Server__");
        registerReceiver(messageReceiver, filter);
    }
}
