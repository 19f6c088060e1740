package net.nordeto.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.nordeto.mobile.android.activity.MoChatActivity;
import net.nordeto.mobile.android.activity.SplashActivity;
import net.nordeto.mobile.android.core.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start, with Robolectric as its host: does Android's part (the service and activity
 * that the app starts) and prints what the main screen shows once the server has answered.
 * Run: mvn -q test -Dtest=MoChatLaunch -Dchat.server=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
public class MoChatLaunch {

	@Test
	public void launch() throws Exception {
		ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get());
		Robolectric.buildService(MessageService.class, splash.getNextStartedService()).create();
		Intent next;
		while ((next = splash.getNextStartedActivity()) == null) {
			pause(100);
		}
		MoChatActivity main = Robolectric.buildActivity(MoChatActivity.class, next).setup().get();
		Button button = main.findViewById(R.id.mo_chat_action_button);
		for (int i = 0; i < 200 && !button.isEnabled(); i++) {
			pause(100);
		}
		// room for the statistics answer, which the timer asks for on start
		pause(1000);

		System.out.println("status:  " + ((TextView) main.findViewById(R.id.mo_chat_status_text)).getText());
		System.out.println("button:  " + button.getText() + (button.isEnabled() ? " (enabled)" : " (disabled)"));
		if (main.findViewById(R.id.online_status).getVisibility() == View.VISIBLE) {
			System.out.println("statistics: " + ((TextView) main.findViewById(R.id.online_status_total)).getText()
					+ ", " + ((TextView) main.findViewById(R.id.online_status_chatting)).getText());
		}
	}

	private static void pause(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
