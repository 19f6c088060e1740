/*
 * Loop run on the sender thread that ServerClient starts. It waits on the outbox until enqueue
 * notifies, reads the first request, sends it, and removes it only after a successful send, so
 * requests go out one at a time in queue order. A failed send leaves the request at the head, and
 * handleRetry decides whether to drop it or wait before the next attempt.
 */
package net.nordeto.mobile.android.core.remote.client;

import android.util.Log;

import net.nordeto.mobile.android.core.request.Request;

class SenderTask implements Runnable {
    final ServerClient client;
    private boolean running;
    private Request current;

    SenderTask(ServerClient client) {
        this.client = client;
        this.running = true;
        this.current = null;
    }

    /**
     * Exhausted requests are removed so the queue can move on; any other request has its retry
     * count raised and the thread sleeps getVersion() seconds, after which run picks the same head
     * again.
     */
    private void handleRetry(Request current) {
        if (current.isExhausted()) {
            synchronized (client.outbox) {
                client.outbox.remove(current);
            }
        } else {
            current.incrementRetry();
            try {
                Thread.sleep(current.getVersion() * 1000);
            } catch (InterruptedException e) {
                //ignored
            }
        }
    }

    @Override
    public void run() {
        Log.d(ServerClient.TAG, "Sender thread start to run...");
        while (running) {
            try {
                synchronized (client.outbox) {
                    // Checks for emptiness and waits under the outbox monitor, so a notify from
                    // enqueue cannot slip in between the check and the wait.
                    if (client.outbox.isEmpty()) {
                        Log.d(ServerClient.TAG, "No message to send, wait.");
                        client.outbox.wait();
                        continue;
                    }else {
                        // Reads without removing, so the request stays queued until it is sent.
                        current = (Request) client.outbox.getFirst();
                        Log.d(ServerClient.TAG, "handling new request:" + current.getCode());
                    }
                }
            } catch (InterruptedException e) {
                Log.e(ServerClient.TAG, e.getMessage(), e);
            }
            boolean handled = false;
            try {
                if (101 != current.getCode()) {
                    client.wakeHeartbeatThread();
                }
                client.sendRequest(current);
                // Marks success so that an exception from the removal below is not treated as a
                // failed send.
                handled = true;
                synchronized (client.outbox) {
                    client.outbox.removeFirst();
                }
            } catch (Exception e) {
                Log.w(ServerClient.TAG, e.getMessage(), e);
                // Failures from sendRequest, including non-200 replies and exceptions thrown by
                // listeners during notification, arrive with handled false and take the retry
                // path.
                if (handled) synchronized (client.outbox) {
                    client.outbox.remove(current);
                }
                else handleRetry(current);
            }
        }
    }
}
