package com.gartenex.chat.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;

public class ChatRoomTest extends ChatTestBase {

	@Test
	public void globalRoomCarriesMessagesBothWays() throws Exception {
		String room = fresh("g");
		MultiUserChat other = joinGlobal(room);
		ChatHelper.sendGlobalMessage("   ", false);
		ChatHelper.sendGlobalMessage("hello all", false);
		Message sent = next(other, "");
		assertTrue(sent.getBody().startsWith("hello all#"));
		JSONObject params = new JSONObject(sent.getBody().substring(sent.getBody().lastIndexOf('#') + 1));
		assertTrue(params.getString("hash").startsWith(params.getString("time")));
		assertTrue(params.getString("hash").endsWith(m_user));

		say(other, "hi there", "");
		String line = awaitLine("\"msg\": \"hi there\"");
		assertTrue(line.startsWith("ChatCallbackHandler-singleton/MessageReceivedCallback: { \"type\": \"global\""));
	}

	@Test
	public void privateMessageGoesToTheNickThatSpoke() throws Exception {
		MultiUserChat room = joinGlobal(fresh("g"));
		XMPPTCPConnection bob = m_others.get(0);
		PacketCollector inbox = chats(bob);
		say(room, "hey", "");
		assertTrue(await("\"msg\": \"hey\""));
		assertTrue(ChatHelper.isValidPrivateMessage("/bob hi"));
		assertFalse(ChatHelper.isValidPrivateMessage("/nobody hi"));
		assertEquals(id(bob), ChatHelper.getUserJIDOfNick(ChatHelper.getPrivateUserNick("/Bob hi")));
		assertEquals("just you", ChatHelper.extractPrivateMessage("/bob just you"));

		ChatHelper.sendGlobalMessage("/bob just you", false);
		Message received = (Message) inbox.nextResult(5000);
		assertTrue(received.getBody().startsWith("just you#"));
		assertFalse(ChatHelper.isMyUserId(id(bob)));
	}

	@Test
	public void blockedPlayerIsMutedAndStaysBlocked() throws Exception {
		MultiUserChat room = joinGlobal(fresh("g"));
		String bob = id(m_others.get(0));
		ChatHelper.blockUser(bob, "Bob");
		assertTrue(waitFor(() -> ChatHelper.isAlreadyMuted(bob), 5000));
		say(room, "spam", "");
		assertTrue(absent("\"msg\": \"spam\""));

		ChatHelper.disconnect();
		ChatHelper.connect(m_user, PW, HOST, HOST, "");
		assertTrue(waitFor(() -> ChatHelper.getAllBlockedJIds().contains(bob), 10000));
		assertEquals("Bob", ChatHelper.getAllBlockedUsers().get(bob));
	}
}
