package net.nordeto.mobile.android.core.service;

import static org.junit.Assert.assertTrue;

import net.nordeto.mobile.android.ChatTestCase;
import net.nordeto.mobile.android.core.remote.client.ServerClient;
import net.nordeto.mobile.android.core.request.Request;

import org.junit.Test;

public class MessageServiceTest extends ChatTestCase {

	@Test
	public void destroyedServiceLeavesTheClientAndEndsItsDispatcher() {
		service.onDestroy();
		waitFor(() -> threadsRunning("MessageDispatcher").isEmpty());

		// the client hands on the first answer to every listener before it sends the second request
		ServerClient.getInstance().enqueue(new Request((short) 101));
		ServerClient.getInstance().enqueue(new Request((short) 101));
		waitFor(() -> answers.size() >= 2);
		assertTrue(service.messageQueue.isEmpty());
	}
}
