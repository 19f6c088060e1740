package net.nordeto.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.nordeto.mobile.android.ChatTestCase;
import net.nordeto.mobile.android.PlaceGeocoder;
import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.model.ChatMessage;
import net.nordeto.mobile.android.core.remote.client.ServerClient;
import net.nordeto.mobile.android.core.request.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoChatThreadActivityTest extends ChatTestCase {

	private ActivityController<MoChatActivity> main;
	private String partner;
	private ActivityController<MoChatThreadActivity> thread;

	private MoChatThreadActivity chatWithPartner() throws Exception {
		main = openMainScreen();
		partner = signInOther();
		thread = openChat(main, partner);
		assertTrue(session.isOnline());
		return thread.get();
	}

	@Test
	public void sendButtonAndEditorActionSendOwnRows() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		EditText input = screen.findViewById(R.id.message_input_edit_text);

		input.setText("hello");
		screen.findViewById(R.id.message_send_button).performClick();
		input.setText("bye");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		idle();

		List<String> rows = rows(screen);
		assertEquals(Arrays.asList("1:hello", "1:bye"), rows.subList(rows.size() - 2, rows.size()));
		assertEquals("", input.getText().toString());
		List<String> received = new ArrayList<>();
		for (int i = 0; i < 5 && received.size() < 2; i++) {
			JSONArray msgs = heartbeatOf(partner).getJSONArray("msgs");
			for (int m = 0; m < msgs.length(); m++) {
				received.add(msgs.getJSONObject(m).getString("c"));
			}
		}
		assertEquals(Arrays.asList("hello", "bye"), received);
	}

	@Test
	public void sayAnsweredWithServerErrorIsSentAgain() throws Exception {
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicInteger says = new AtomicInteger();
		busy.createContext("/json/", exchange -> {
			boolean refused = exchange.getRequestURI().getPath().endsWith("say") && says.incrementAndGet() == 1;
			byte[] body = "{\"say\":1}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(refused ? 503 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		busy.start();
		System.setProperty("chat.server", "http://localhost:" + busy.getAddress().getPort());
		try {
			Request say = new Request((short) 104);
			say.put("_message_", "hello");
			ServerClient.getInstance().enqueue(say);
			waitFor(() -> answers.stream().anyMatch(answer -> answer.getType() == 103));
			assertEquals(2, says.get());
		} finally {
			System.setProperty("chat.server", server.url());
			busy.stop(0);
		}
	}

	@Test
	public void resumedThreadShowsTheReloadedRows() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		thread.pause();
		session.clearMessages();
		session.addMessage(new ChatMessage((short) 2, "later"));
		thread.resume();
		idle();
		View row = ((ListView) screen.findViewById(R.id.messages)).getChildAt(0);
		assertEquals("later", ((TextView) row.findViewById(R.id.message_detail_row_text)).getText().toString());
	}

	@Test
	public void sendIgnoresEmptyInputAndRefusesOverlongInput() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		EditText input = screen.findViewById(R.id.message_input_edit_text);
		View send = screen.findViewById(R.id.message_send_button);
		int shown = rows(screen).size();

		send.performClick();
		idle();
		assertEquals(shown, rows(screen).size());
		assertEquals(0, ShadowToast.shownToastCount());

		char[] overlong = new char[101];
		Arrays.fill(overlong, 'x');
		input.setText(new String(overlong));
		send.performClick();
		idle();
		assertEquals(screen.getString(R.string.mo_chat_message_message_2long), ShadowToast.getTextOfLatestToast());
		assertEquals(shown, rows(screen).size());
		assertEquals(101, input.getText().length());
	}

	@Test
	public void partnerMessagesAreListedNotifiedAndCountedOffTheThread() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		post("say", "_token_id_", partner, "_message_", "one");
		waitFor(() -> rows(screen).contains("2:one"));

		screen.findViewById(R.id.chat_thread_button_back).performClick();
		thread.pause().stop().destroy();
		waitFor(() -> session.isHeartbeatDue());
		post("say", "_token_id_", partner, "_message_", "two");
		waitFor(() -> shadowOf(notifications()).getAllNotifications().stream()
				.anyMatch(n -> "two".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
		Notification notification = shadowOf(notifications()).getNotification(0);
		assertEquals(screen.getString(R.string.notification_title_text),
				notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(MoChatActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		main.resume();
		TextView unread = main.get().findViewById(R.id.message_count_new);
		assertEquals(View.VISIBLE, unread.getVisibility());
		assertEquals("1", unread.getText().toString());
		main.get().findViewById(R.id.icon_mail).performClick();
		assertEquals(MoChatThreadActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void typingSendsEventAtMostEveryTenSecondsAndPartnerTypingShowsToast() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		EditText input = screen.findViewById(R.id.message_input_edit_text);

		input.setText("h");
		assertTrue(heartbeatOf(partner).getBoolean("pt"));
		input.setText("he");
		assertFalse(heartbeatOf(partner).getBoolean("pt"));

		post("typing", "_token_id_", partner);
		waitFor(() -> screen.getString(R.string.mo_chat_message_typing).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void confirmedDisconnectEndsChatAndMainScreenSignsInAgain() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		String oldToken = session.getUserKey();
		screen.findViewById(R.id.chat_thread_button_action).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		thread.pause().stop().destroy();
		main.resume();

		waitFor(() -> session.isOffline() && !session.getUserKey().equals(oldToken));
		assertTrue(session.takeRecentMessages().toString().contains(screen.getString(R.string.mo_chat_message_disconnect)));
		assertFalse(heartbeatOf(partner).getBoolean("conn"));
		assertTrue(main.get().findViewById(R.id.mo_chat_action_button).isEnabled());
	}

	@Test
	public void cancelledDisconnectChangesNothing() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		Button action = screen.findViewById(R.id.chat_thread_button_action);
		action.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(session.isOnline());
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.mo_chat_thread_button_text_disconnect), action.getText().toString());
		assertTrue(screen.findViewById(R.id.message_send_button).isEnabled());
		assertTrue(heartbeatOf(partner).getBoolean("conn"));
	}

	@Test
	public void partnerLeavingShowsDisconnectedAndConnectButton() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		notifications().cancelAll();
		post("disconnect", "_token_id_", partner);
		String left = "0:" + screen.getString(R.string.mo_chat_message_disconnected);
		waitFor(() -> rows(screen).contains(left));

		assertEquals(1, shadowOf(notifications()).size());
		Button action = screen.findViewById(R.id.chat_thread_button_action);
		assertEquals(screen.getString(R.string.mo_chat_thread_button_text_connect), action.getText().toString());
		assertTrue(action.isEnabled());
		assertFalse(screen.findViewById(R.id.message_send_button).isEnabled());
	}

	@Test
	public void connectAfterPartnerLeftReturnsToConnectingMainScreen() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		post("disconnect", "_token_id_", partner);
		waitFor(() -> session.isOffline());
		screen.findViewById(R.id.chat_thread_button_action).performClick();
		assertTrue(screen.isFinishing());
		thread.pause().stop().destroy();
		main.resume();

		assertTrue(session.isPending());
		Button start = main.get().findViewById(R.id.mo_chat_action_button);
		assertFalse(start.isEnabled());
		assertEquals(screen.getString(R.string.mo_chat_status_connecting),
				((TextView) main.get().findViewById(R.id.mo_chat_status_text)).getText().toString());
	}

	@Test
	public void silentPartnerSeemsOffline() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		String silent = "0:" + screen.getString(R.string.mo_chat_message_seems_offline);
		waitFor(() -> rows(screen).contains(silent));
		assertTrue(session.isOnline());
	}

	@Test
	public void locationIsReadOnConnectAndDistanceShownOnLaterConnect() throws Exception {
		main = openMainScreen();
		Location berlin = new Location(LocationManager.NETWORK_PROVIDER);
		berlin.setLatitude(52.52);
		berlin.setLongitude(13.405);
		LocationManager locations = (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locations.getAllProviders()) {
			shadowOf(locations).setLastKnownLocation(provider, berlin);
		}
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Berlin");
		address.setCountryName("Germany");
		PlaceGeocoder.addresses.add(address);

		thread = openChat(main, signInOther());
		waitFor(() -> session.hasLocation() && session.hasCityAndCountry());
		assertEquals(52.52, session.getLatitude(), 0);
		assertEquals(13.405, session.getLongitude(), 0);
		assertEquals("Berlin", session.getCity());
		assertEquals("Germany", session.getCountry());

		thread.get().findViewById(R.id.chat_thread_button_back).performClick();
		thread.pause().stop().destroy();
		main.resume();
		post("disconnect", "_token_id_", session.getUserKey());
		waitFor(() -> session.isOffline());
		String paris = signInOther();
		post("location", "_token_id_", paris, "_long_", "2.3522", "_lant_", "48.8566");
		MoChatThreadActivity screen = openChat(main, paris).get();

		waitFor(() -> showsDistance(screen));
		double km = post("distance", "_token_id_", paris).getDouble("distance");
		assertTrue(km > 800 && km < 900);
		assertTrue(rows(screen).contains("0:" + screen.getString(R.string.mo_chat_message_distance).replace("%", "" + km)));
	}

	@Test
	public void zeroDistanceShowsNothing() throws Exception {
		session.setLatitude(52.52);
		session.setLongitude(13.405);
		MoChatThreadActivity screen = chatWithPartner();
		waitFor(() -> answers.stream().anyMatch(answer -> answer.getType() == 108));
		Thread.sleep(300);
		idle();
		assertFalse(showsDistance(screen));
	}

	private static boolean showsDistance(MoChatThreadActivity screen) {
		String prefix = "0:" + screen.getString(R.string.mo_chat_message_distance).split("%")[0];
		return rows(screen).stream().anyMatch(row -> row.startsWith(prefix));
	}

	@Test
	public void backClosesThread() throws Exception {
		MoChatThreadActivity screen = chatWithPartner();
		screen.findViewById(R.id.chat_thread_button_back).performClick();
		assertTrue(screen.isFinishing());
	}
}
