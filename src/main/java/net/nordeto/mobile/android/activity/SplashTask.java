/*
 * Creates the shared ChatSession off the UI thread and keeps the splash visible for at least 2000
 * ms before opening the main screen.
 */
package net.nordeto.mobile.android.activity;

import android.content.Intent;
import android.os.AsyncTask;

import net.nordeto.mobile.android.core.ChatSession;

class SplashTask extends AsyncTask<Object, Object, Object> {
	final SplashActivity activity;

	public SplashTask(SplashActivity splashActivity) {
		this.activity = splashActivity;
	}

	protected Object doInBackground(Object[] objects) {
		long start = System.currentTimeMillis(), SPLASH_MIN_SHOW_TIME = 2000L;
		// creates the shared session while the splash screen is shown
		ChatSession.getInstance();
		// Example: if creating the session takes 500 ms, diff is 1500 and the thread sleeps that
		// long. If it takes over 2000 ms, there is no sleep.
		long diff = SPLASH_MIN_SHOW_TIME - (System.currentTimeMillis() - start);
		if (diff > 0L)
			try {
				Thread.sleep(diff);
			} catch (InterruptedException e) {
			}
		return null;
	}

	/**
	 * Runs on the UI thread. Finishing the splash keeps it out of the back stack.
	 */
	protected void onPostExecute(Object object) {
		Intent i = new Intent(activity, MoChatActivity.class);
		activity.startActivity(i);
		activity.finish();
	}
}
