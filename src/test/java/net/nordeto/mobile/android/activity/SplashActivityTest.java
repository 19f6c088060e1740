package net.nordeto.mobile.android.activity;

import static net.nordeto.mobile.android.ChatTestCase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.service.MessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void showsVersionStartsServiceAndOpensMainScreenAfterTwoSeconds() {
		long start = System.currentTimeMillis();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(splash);

		TextView copyright = splash.findViewById(R.id.splash_app_copyright);
		assertTrue(copyright.getText().toString().endsWith("Version 1.0"));
		assertEquals(MessageService.class.getName(),
				shadow.getNextStartedService().getComponent().getClassName());

		waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertTrue(System.currentTimeMillis() - start >= 2000);
		Intent next = shadow.getNextStartedActivity();
		assertEquals(MoChatActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
