package net.nordeto.mobile.android.core.tasks;

import android.util.Log;

import net.nordeto.mobile.android.core.remote.client.ServerClient;
import net.nordeto.mobile.android.core.request.Request;

/**
 * the periodic task sending statistics request to server.
 */
public class StatisticsTimer implements Runnable {

  private static final String TAG = StatisticsTimer.class.getSimpleName();
  /**
   * -1 makes the first loop pass always send immediately.
   */
  private long lastUpdateTime = -1;
  private boolean paused = false;

  public StatisticsTimer() {
    super();
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public boolean isPaused() {
    return paused;
  }

  /**
   * run every 5 seconds and send a statistics request to server if none was sent within the last 17 seconds;
   * waits while paused
   */
  @Override
  public void run() {
    try {
      while (true) {
        // Checked once per pass under this object's monitor, so that the notify which follows
        // setPaused(false) cannot come between the check and the wait.
        synchronized (this) {
          if (paused) {
            wait();
          }
        }

        long timeNow = System.currentTimeMillis();
        // With 5 s sleeps and a 17 s threshold, requests go out about every 20 s (passes at 0, 5,
        // 10, 15, 20 s).
        if (timeNow - lastUpdateTime > 17000L) {
          lastUpdateTime = timeNow;
          Request request = new Request((short) 101);
          ServerClient.getInstance().enqueue(request);
        }
        Log.d(TAG, "thread trigger update statistics.");
        Thread.sleep(5000L);
      }
    } catch (InterruptedException e) {
      Log.w(TAG, "thread trigger update statistics error.", e);
    }
  }
}
