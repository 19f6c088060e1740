package net.nordeto.mobile.android.core.service;

import android.util.Log;

import net.nordeto.mobile.android.core.response.ServerResponse;

/**
 * a runnable dispatching server response messages from queue and broad case messages to UI
 */
class MessageDispatcher implements Runnable {

  final MessageService service;

  MessageDispatcher(final MessageService service) {
    this.service = service;
  }

  @Override
  public void run() {
    while (service.running) {
      try {
        synchronized (service.messageQueue) {
          // After a wake-up the loop checks the flag and the queue again, so a spurious wake-up
          // waits anew and onDestroy's notify ends the thread.
          if (service.messageQueue.isEmpty()) {
            service.messageQueue.wait();
            continue;
          }
          ServerResponse response = (ServerResponse) service.messageQueue.removeFirst();
          // Dispatch runs while holding the queue lock, so onMessage blocks until each handler,
          // including broadcasts and notifications, returns.
          service.dispatchResponse(response);
        }
      } catch (InterruptedException e) {
        Log.e(MessageService.TAG, e.getMessage(), e);
      }
    }
  }
};
