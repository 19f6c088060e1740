/*
 * Loop run on ServerClient's heartbeat thread. While the session is not active it marks the client
 * disconnected and waits on the thread object until wakeHeartbeatThread notifies it. While active
 * it marks the client connected and posts code 103 requests carrying the user key and the online
 * flag.
 */
package net.nordeto.mobile.android.core.remote.client;

import android.util.Log;

import java.io.IOException;

import net.nordeto.mobile.android.core.ChatSession;
import net.nordeto.mobile.android.core.request.Request;

class HeartbeatTask implements Runnable {
    final ServerClient client;
    private boolean running;

    HeartbeatTask(ServerClient client) {
        this.client = client;
        this.running = true;
    }

    @Override
    public void run() {
        Log.d(ServerClient.TAG, "Receiver thread start to run...");
        while (running) {
            try {
                // After each wake-up, continue rechecks the state, so a notify while still
                // inactive just leads to another wait.
                if (!ChatSession.getInstance().isActive()) {
                    Log.d(ServerClient.TAG, "Init Or Disconnected, wait...");
                    client.connected = false;
                    synchronized (client.heartbeatThread) {
                        client.heartbeatThread.wait();
                    }
                    continue;
                }
            } catch (InterruptedException e) {
                Log.e(ServerClient.TAG, e.getMessage(), e);
            }
            client.connected = true;
            Log.d(ServerClient.TAG, "Heart beat thread continue ...");
            try {
                Request request = new Request((short) 103, (byte) 0);
                request.put("_token_id_", ChatSession.getInstance().getUserKey());
                request.put("_connected_", ChatSession.getInstance().isOnline() ? "true" : "false");
                request.put("_h_", 1);
                // Sent directly rather than through the outbox, so heartbeats bypass the sender's
                // queue and retries; failures are only logged.
                client.sendRequest(request);
            } catch (IOException e) {
                Log.w(ServerClient.TAG, "Heart beat thread error.", e);
            }
        }
    }
}
