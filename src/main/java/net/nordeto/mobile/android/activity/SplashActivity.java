/*
 * Shows a full-screen splash with the app version and starts MessageService. SplashTask keeps the
 * splash up for at least two seconds and then moves on to the main screen. onResume and onPause
 * set the session's chat mode and clear notifications.
 */
package net.nordeto.mobile.android.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.MessageActivity;
import net.nordeto.mobile.android.core.service.MessageService;

public class SplashActivity extends MessageActivity {
	public static final String TAG = SplashActivity.class.getSimpleName();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The service is started here, before the main screen opens.
		Intent i = new Intent(SplashActivity.this, MessageService.class);
		startService(i);

		PackageManager pkgManager = getPackageManager();
		try {
			// If the package lookup fails, the error is logged and the splash goes on without the
			// version text.
			PackageInfo pkgInfo = pkgManager.getPackageInfo(
					"net.nordeto.mobile.android", 0);
			TextView splashCopyright = findViewById(R.id.splash_app_copyright);
			String appVersion = getString(R.string.app_version);
			splashCopyright.setText(splashCopyright.getText() + appVersion
					+ pkgInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		new SplashTask(this).execute();
	}

	protected void onPause() {
		super.onPause();
		session.setChatMode((byte) 0);
		Log.d(TAG, "set display screen:DISPLAY_ACTIVITY_NONE");
	}

	protected void onResume() {
		super.onResume();
		// Mode 1 is set while the splash is shown, and onPause sets mode 0 again.
		session.setChatMode((byte) 1);
		notificationManager.cancelAll();

		Log.d(TAG, "set display screen:DISPLAY_ACTIVITY_SPLASH");
	}
}
