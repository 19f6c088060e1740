package net.nordeto.mobile.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import chatserver.ChatServerStub;

import net.nordeto.mobile.android.activity.MoChatActivity;
import net.nordeto.mobile.android.activity.MoChatThreadActivity;
import net.nordeto.mobile.android.core.ChatSession;
import net.nordeto.mobile.android.core.model.ChatMessage;
import net.nordeto.mobile.android.core.remote.client.ServerClient;
import net.nordeto.mobile.android.core.response.ServerResponse;
import net.nordeto.mobile.android.core.service.MessageService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the client against one chat server stand-in for the whole JVM (ServerClient and
 * ChatSession are process-wide), with a MessageService of each test's own, and starts each test
 * from a main screen that has signed in anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestCase {

	/** Heartbeats are held 2 s; a partner unseen for 6 s is reported silent. */
	protected static ChatServerStub server;
	protected static MessageService service;
	/** Every answer that ServerClient hands to its listeners, in order. */
	protected static final List<ServerResponse> answers = new CopyOnWriteArrayList<>();
	protected final ChatSession session = ChatSession.getInstance();

	@Before
	public void startOver() throws Exception {
		if (server == null) {
			server = new ChatServerStub(0, 2000L, 6000L);
			server.start();
			System.setProperty("chat.server", server.url());
			ServerClient.getInstance().addListener(answers::add);
		}
		session.setUnset();
		session.setLastSendTime(0);
		session.setLatitude(0);
		session.setLongitude(0);
		PlaceGeocoder.addresses.clear();
		// let a heartbeat of the previous test come back before the session is used again
		waitFor(() -> heartbeatIdle());
		// the previous test's user leaves, so that nobody is left waiting to be paired with
		if (!session.getUserKey().isEmpty()) {
			post("disconnect", "_token_id_", session.getUserKey());
		}
		// each test has its own application, so it gets its own service
		if (service != null) {
			service.onDestroy();
		}
		service = Robolectric.buildService(MessageService.class).create().get();
		session.clearMessages();
		answers.clear();
	}

	private static boolean heartbeatIdle() {
		return threadsRunning("HeartbeatTask").stream().allMatch(thread -> thread.getState() == Thread.State.WAITING);
	}

	/** The live threads that run a class of this simple name. */
	protected static List<Thread> threadsRunning(String className) {
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
				.anyMatch(frame -> frame.getClassName().endsWith("." + className))).collect(Collectors.toList());
	}

	/** Opens the main screen and waits until it has signed in with a new token. */
	protected ActivityController<MoChatActivity> openMainScreen() {
		ActivityController<MoChatActivity> main = Robolectric.buildActivity(MoChatActivity.class).setup();
		waitFor(() -> session.isOffline());
		idle();
		return main;
	}

	/**
	 * Opens the thread screen the way the app does: the other user waits, Start is pressed, and the
	 * thread screen is built from the intent that the main screen starts.
	 */
	protected ActivityController<MoChatThreadActivity> openChat(ActivityController<MoChatActivity> main,
			String other) throws Exception {
		post("connect", "_token_id_", other);
		main.get().findViewById(R.id.mo_chat_action_button).performClick();
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		Intent thread = shadowOf(main.get()).getNextStartedActivity();
		main.pause();
		return Robolectric.buildActivity(MoChatThreadActivity.class, thread).setup();
	}

	/** The rows that the thread screen lists, as "type:text" (1 the user's, 2 the partner's, 0 the app's). */
	protected static List<String> rows(MoChatThreadActivity thread) {
		ListView list = thread.findViewById(R.id.messages);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			ChatMessage message = (ChatMessage) list.getItemAtPosition(i);
			rows.add(message.getMsgType() + ":" + message.getText());
		}
		return rows;
	}

	/** The bodies of the server's answers to connect requests, in order. */
	protected static List<String> connectAnswers() {
		List<String> bodies = new ArrayList<>();
		for (ServerResponse answer : answers) {
			if (answer.getType() == 102) {
				bodies.add(answer.getBody());
			}
		}
		return bodies;
	}

	/** The notification manager that MessageService posts to. */
	protected static NotificationManager notifications() {
		return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The other user's heartbeat: answers once something is there for it, or after the hold time. */
	protected static JSONObject heartbeatOf(String other) throws Exception {
		return post("hb", "_token_id_", other, "_connected_", "true").getJSONObject("hb");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 25 s. */
	public static void waitFor(BooleanSupplier condition) {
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
