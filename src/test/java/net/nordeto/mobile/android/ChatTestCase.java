package net.nordeto.mobile.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import chatserver.ChatServerStub;

import net.nordeto.mobile.android.activity.MoChatActivity;
import net.nordeto.mobile.android.core.ChatSession;
import net.nordeto.mobile.android.core.service.MessageService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the client against one chat server stand-in and one MessageService for the whole JVM
 * (ServerClient and ChatSession are process-wide), and starts each test from a main screen that
 * has signed in anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestCase {

	/** Heartbeats are held 2 s; a partner unseen for 6 s is reported silent. */
	protected static ChatServerStub server;
	protected static MessageService service;
	protected final ChatSession session = ChatSession.getInstance();

	@Before
	public void startOver() throws Exception {
		if (server == null) {
			server = new ChatServerStub(0, 2000L, 6000L);
			server.start();
			System.setProperty("chat.server", server.url());
			service = Robolectric.buildService(MessageService.class).create().get();
		}
		session.setUnset();
		// let a heartbeat of the previous test come back before the session is used again
		waitFor(() -> heartbeatIdle());
		session.clearMessages();
		// the previous test's user leaves, so that nobody is left waiting to be paired with
		if (!session.getUserKey().isEmpty()) {
			post("disconnect", "_token_id_", session.getUserKey());
		}
	}

	private static boolean heartbeatIdle() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			StackTraceElement[] stack = thread.getStackTrace();
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().endsWith("HeartbeatTask")) {
					return thread.getState() == Thread.State.WAITING;
				}
			}
		}
		return true;
	}

	/** Opens the main screen and waits until it has signed in with a new token. */
	protected ActivityController<MoChatActivity> openMainScreen() {
		ActivityController<MoChatActivity> main = Robolectric.buildActivity(MoChatActivity.class).setup();
		waitFor(() -> session.isOffline());
		idle();
		return main;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 25 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 25000L;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** Posts form fields (name, value, ...) to a route of the stand-in, as another user would. */
	protected static JSONObject post(String route, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/json/" + route)
				.openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AssertionError(route + " refused", e);
		}
	}

	/** Signs in another user over HTTP and returns its token. */
	protected static String signInOther() throws Exception {
		return post("token").getString("token");
	}
}
