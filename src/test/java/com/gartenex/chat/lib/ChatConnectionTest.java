/*
 * Checks binding, connecting, sign-up, sign-in and disconnect through ChatHelper against the chat
 * server on localhost. Results are read from the Unity log lines or from the service's connection,
 * on the fresh ChatHandler singleton and the ChatService binding that ChatTestBase sets up before
 * each test.
 */
package com.gartenex.chat.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ChatConnectionTest extends ChatTestBase {

	@Test
	public void bindsAndUnbindsTheChatService() {
		bind();
		assertTrue(ChatHandler.getInstance().isBindToChatService());
		// The first unbind must reach the application's unbindService; the second, made while
		// already unbound, must not add another unbound connection, so the count stays at 1.
		ChatHelper.unBindChatService();
		assertTrue(waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication())
				.getUnboundServiceConnections().isEmpty(), 5000));
		ChatHelper.unBindChatService();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void connectingAndJoiningLeaveTheCallingThread() throws Exception {
		bind();
		// While the held task blocks AsyncTask's serial executor, a null connection right after
		// connect and createNewUser shows that both calls queue their work instead of running it
		// on the calling thread.
		CountDownLatch hold = holdBackground();
		ChatHelper.connect(HOST, HOST, "");
		ChatHelper.createNewUser(m_user, PW, HOST, HOST, "");
		assertNull(m_service.getChatConnection());
		hold.countDown();
		assertTrue(await("User created"));

		// The joins are requested while the executor is held again, so an empty list before
		// release and at least 4 presences after it show the joins also run in the background.
		List<Packet> joins = presencesSent(m_service.getChatConnection());
		hold = holdBackground();
		ChatHelper.joinRoomWithName(fresh("g"));
		ChatHelper.joinRegionalRoomWithName(fresh("r"));
		assertTrue(joins.isEmpty());
		hold.countDown();
		assertTrue(waitFor(() -> joins.size() >= 4, 10000));
	}

	@Test
	public void connectsOrReportsTheFailure() {
		bind();
		ChatHelper.connect(HOST, HOST, "");
		assertTrue(await("ConnectedToChatServerCallback: Connected to server"));
		assertTrue(m_service.getChatConnection().isConnected());
		assertTrue(m_service.getChatConnection().isSecureConnection());

		ChatHandler.getInstance().disconnect();
		// The .invalid top-level domain never resolves, so this connect must fail and report the
		// disconnected callback.
		ChatHelper.connect(HOST, "nohost.invalid", "");
		assertTrue(await("DisconnectedFromChatServerCallback: Disconnected from server"));
	}

	@Test
	public void signsUpOnceAndSignsIn() {
		signIn();
		assertTrue(await("Main Camera/AndroidCall: User created"));
		assertTrue(ChatHelper.isConnected());

		ChatHelper.disconnect();
		ChatHelper.createNewUser(m_user, PW, HOST, HOST, "");
		assertTrue(await("SignUpFailedCallback"));
	}

	@Test
	public void signsInOnlyWithTheRightPassword() {
		signIn();
		ChatHelper.disconnect();
		ShadowLog.clear();
		ChatHelper.connect(m_user, "wrong", HOST, HOST, "");
		// absent waits 3 s, so a wrong password must produce no LoggedInCallback within that time.
		assertTrue(absent("LoggedInCallback"));
		ChatHelper.disconnect();
		ChatHelper.connect(m_user, PW, HOST, HOST, "");
		assertTrue(await("LoggedInCallback: Connected to server"));
	}

	@Test
	public void disconnectClosesTheConnection() {
		signIn();
		ChatHelper.disconnect();
		assertFalse(ChatHelper.isConnected());
		assertFalse(m_service.getChatConnection().isConnected());
	}
}
