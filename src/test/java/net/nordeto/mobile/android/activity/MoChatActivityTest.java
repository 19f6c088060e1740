package net.nordeto.mobile.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import net.nordeto.mobile.android.ChatTestCase;
import net.nordeto.mobile.android.R;
import net.nordeto.mobile.android.core.service.MessageService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MoChatActivityTest extends ChatTestCase {

	@Test
	public void signInSavesTokenAndEnablesStart() {
		MoChatActivity main = openMainScreen().get();
		Button start = main.findViewById(R.id.mo_chat_action_button);
		TextView status = main.findViewById(R.id.mo_chat_status_text);

		String token = session.getUserKey();
		assertFalse(token.isEmpty());
		assertEquals(token, service.getSharedPreferences("application", Context.MODE_PRIVATE)
				.getString("userKey", null));
		assertTrue(start.isEnabled());
		assertEquals(main.getText(R.string.mo_chat_button_text_start), start.getText().toString());
		assertEquals(main.getText(R.string.mo_chat_status_idle), status.getText().toString());
	}

	@Test
	public void statisticsRowShowsServerCounts() throws Exception {
		MoChatActivity main = openMainScreen().get();
		String first = signInOther();
		String second = signInOther();
		post("connect", "_token_id_", first);
		post("connect", "_token_id_", second);
		View row = main.findViewById(R.id.online_status);
		TextView total = main.findViewById(R.id.online_status_total);
		TextView chatting = main.findViewById(R.id.online_status_chatting);

		// the row follows the server's counts within one timer period
		waitFor(() -> row.getVisibility() == View.VISIBLE
				&& serverCounts().equals(total.getText() + " " + chatting.getText()));
	}

	@Test
	public void recreatedMainScreenKeepsOneStatisticsThread() {
		openMainScreen().recreate();
		assertEquals(1, threadsRunning("StatisticsTimer").size());
	}

	@Test
	public void startPairsWithWaitingUserAndOpensThread() throws Exception {
		ActivityController<MoChatActivity> main = openMainScreen();
		String other = signInOther();
		post("connect", "_token_id_", other);
		Button start = main.get().findViewById(R.id.mo_chat_action_button);
		start.performClick();
		assertFalse(start.isEnabled());
		assertEquals(main.get().getString(R.string.mo_chat_status_connecting),
				((TextView) main.get().findViewById(R.id.mo_chat_status_text)).getText().toString());

		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		assertEquals(MoChatThreadActivity.class.getName(),
				shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(session.isOnline());
		assertTrue(session.takeRecentMessages().toString().contains(main.get().getString(R.string.mo_chat_message_connected)));
		assertTrue(heartbeatOf(other).getBoolean("conn"));
	}

	@Test
	public void pendingSessionIsPairedByHeartbeat() throws Exception {
		ActivityController<MoChatActivity> main = openMainScreen();
		main.get().findViewById(R.id.mo_chat_action_button).performClick();
		waitFor(() -> connectAnswers().size() == 1);
		post("connect", "_token_id_", signInOther());

		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		assertTrue(session.isOnline());
		assertEquals(Arrays.asList("{\"connect\":false}"), connectAnswers());
	}

	@Test
	public void refusedHeartbeatWhilePendingConnectsAgain() throws Exception {
		openMainScreen().get().findViewById(R.id.mo_chat_action_button).performClick();
		waitFor(() -> connectAnswers().size() == 1);
		// the server forgets that the user waits, so only a new connect pairs it with the next one
		post("disconnect", "_token_id_", session.getUserKey());
		post("connect", "_token_id_", signInOther());

		waitFor(() -> session.isOnline());
		assertEquals(Arrays.asList("{\"connect\":false}", "{\"connect\":true}"), connectAnswers());
	}

	@Test
	public void leavingStopsServiceUnlessConnectingIsFresh() {
		MoChatActivity idle = openMainScreen().get();
		idle.finish();
		assertEquals(MessageService.class.getName(),
				shadowOf(idle).getNextStoppedService().getComponent().getClassName());

		MoChatActivity connecting = openMainScreen().get();
		connecting.findViewById(R.id.mo_chat_action_button).performClick();
		assertTrue(session.isPending());
		connecting.finish();
		assertNull(shadowOf(connecting).getNextStoppedService());

		waitFor(() -> session.isStalled());
		MoChatActivity stalled = Robolectric.buildActivity(MoChatActivity.class).setup().get();
		stalled.finish();
		assertEquals(MessageService.class.getName(),
				shadowOf(stalled).getNextStoppedService().getComponent().getClassName());
	}

	private static String serverCounts() {
		try {
			JSONObject counts = post("statistics").getJSONObject("s");
			return "Online: " + counts.getInt("a") + " Chatting: " + counts.getInt("c");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
