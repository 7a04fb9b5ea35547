package com.gartenex.chat.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class ChatConnectionTest extends ChatTestBase {

	@Test
	public void bindsAndUnbindsTheChatService() {
		bind();
		assertTrue(ChatHandler.getInstance().isBindToChatService());
		ChatHelper.unBindChatService();
		assertTrue(waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication())
				.getUnboundServiceConnections().isEmpty(), 5000));
	}

	@Test
	public void connectsOrReportsTheFailure() {
		bind();
		ChatHelper.connect(HOST, HOST, "");
		assertTrue(await("ConnectedToChatServerCallback: Connected to server"));
		assertTrue(m_service.getChatConnection().isConnected());

		ChatHandler.getInstance().disconnect();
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
