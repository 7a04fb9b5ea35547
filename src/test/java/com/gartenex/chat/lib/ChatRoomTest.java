/*
 * Tests the global, regional and trade rooms, private messages, blocking, nick changes and attack
 * alerts. ChatHelper plays the local player, and other players are plain Smack MultiUserChat
 * connections from ChatTestBase. Outgoing room bodies have the form text, '#', then JSON params,
 * so the assertions match body prefixes and parse the params. Incoming traffic is checked by
 * waiting for a Unity log line that contains a given substring.
 */
package com.gartenex.chat.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;

public class ChatRoomTest extends ChatTestBase {

	@Test
	public void globalRoomCarriesMessagesBothWays() throws Exception {
		String room = fresh("g");
		MultiUserChat other = joinGlobal(room);
		// next with an empty prefix returns the first message that has a body, so "hello all#"
		// arriving first shows the whitespace-only text was not sent.
		ChatHelper.sendGlobalMessage("   ", false);
		ChatHelper.sendGlobalMessage("hello all", false);
		Message sent = next(other, "");
		assertTrue(sent.getBody().startsWith("hello all#"));
		JSONObject params = params(sent);
		// The hash param is built from the time param at its start and the sender's user id at its
		// end.
		assertTrue(params.getString("hash").startsWith(params.getString("time")));
		assertTrue(params.getString("hash").endsWith(m_user));

		say(other, "hi there", "");
		String line = awaitLine("\"msg\": \"hi there\"");
		assertTrue(line.startsWith("ChatCallbackHandler-singleton/MessageReceivedCallback: { \"type\": \"global\""));

		// After reconnecting and rejoining the same room, incoming messages must reach Unity
		// again.
		ChatHelper.disconnect();
		ChatHelper.connect(m_user, PW, HOST, HOST, "");
		ChatHelper.joinRoomWithName(room);
		say(other, "back again", "");
		assertTrue(await("\"msg\": \"back again\""));
	}

	@Test
	public void joiningRetriesUntilConnected() throws Exception {
		bind();
		String room = fresh("g");
		ChatHelper.joinRoomWithName(room);
		ChatHelper.createNewUser(m_user, PW, HOST, HOST, "");
		MultiUserChat other = join(player(), room, "Bob");
		assertTrue(await("User created"));
		List<Packet> joins = presencesSent(m_service.getChatConnection());
		CountDownLatch hold = holdBackground();
		// Advancing the main looper clock by almost 10 s while the executor is held must not send
		// a join presence, so the retried join runs through the background executor; after
		// release, the player shows up in the room.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
		assertTrue(joins.isEmpty());
		hold.countDown();
		assertTrue(present(other, m_user));
	}

	@Test
	public void privateMessageGoesToTheNickThatSpoke() throws Exception {
		MultiUserChat room = joinGlobal(fresh("g"));
		XMPPTCPConnection bob = m_others.get(0);
		PacketCollector inbox = chats(bob);
		say(room, "hey", "");
		assertTrue(await("\"msg\": \"hey\""));
		// Bob must have spoken first so that his nick is known. Lookup ignores case: "/bob" and
		// "/Bob" both resolve, while an unknown nick is not a valid private message.
		assertTrue(ChatHelper.isValidPrivateMessage("/bob hi"));
		assertFalse(ChatHelper.isValidPrivateMessage("/nobody hi"));
		assertEquals(id(bob), ChatHelper.getUserJIDOfNick(ChatHelper.getPrivateUserNick("/Bob hi")));
		assertEquals("just you", ChatHelper.extractPrivateMessage("/bob just you"));

		ChatHelper.sendGlobalMessage("/bob just you", false);
		// The private message reaches Bob's own connection as a chat-type message, not through the
		// room.
		Message received = (Message) inbox.nextResult(5000);
		assertTrue(received.getBody().startsWith("just you#"));
		assertFalse(ChatHelper.isMyUserId(id(bob)));
	}

	@Test
	public void blockedPlayerIsMutedAndStaysBlocked() throws Exception {
		MultiUserChat room = joinGlobal(fresh("g"));
		String bob = id(m_others.get(0));
		ChatHelper.blockUser(bob, "Bob");
		// Muting is checked by polling, because blockUser completes it later rather than within
		// the call.
		assertTrue(waitFor(() -> ChatHelper.isAlreadyMuted(bob), 5000));
		say(room, "spam", "");
		assertTrue(absent("\"msg\": \"spam\""));

		ChatHelper.disconnect();
		ChatHelper.connect(m_user, PW, HOST, HOST, "");
		// After a reconnect, the block list still holds Bob's id and his nick "Bob".
		assertTrue(waitFor(() -> ChatHelper.getAllBlockedJIds().contains(bob), 10000));
		assertEquals("Bob", ChatHelper.getAllBlockedUsers().get(bob));
	}

	@Test
	public void regionalRoomCarriesMessagesBothWays() throws Exception {
		signIn();
		String room = fresh("r");
		ChatHelper.joinRegionalRoomWithName(room);
		MultiUserChat other = join(player(), room, "Bob");
		ChatHelper.sendRegionalMessage("hi region", false);
		assertTrue(next(other, "").getBody().startsWith("hi region#"));
		say(other, "from region", "");
		String line = awaitLine("\"msg\": \"from region\"");
		assertTrue(line.contains("{ \"type\": \"regional\","));
		// Unity gets the sender's user id in the jid field, taken from the part after '#' in the
		// room nick.
		assertTrue(line.contains("\"jid\":\"" + id(m_others.get(0)) + "\","));
	}

	@Test
	public void duplicateAndPrivateMessagesReachTheLocalUnity() throws Exception {
		MultiUserChat other = joinGlobal(fresh("g"));
		// With true, the text is not posted to the room, since the first message the other player
		// reads is "fresh#". It is still delivered to Unity as a received message.
		ChatHelper.sendGlobalMessage("seen before", true);
		ChatHelper.sendGlobalMessage("fresh", false);
		assertTrue(next(other, "").getBody().startsWith("fresh#"));
		assertTrue(awaitLine("\"msg\": \"seen before\"").contains("MessageReceivedCallback"));

		say(other, "hey", "");
		assertTrue(await("\"msg\": \"hey\""));
		ChatHelper.sendGlobalMessage("/bob psst", false);
		// The local echo of a private message uses compact JSON with type "private" and the room
		// type it was sent from.
		String line = awaitLine("\"msg\":\"psst\"");
		assertTrue(line.contains("\"type\":\"private\""));
		assertTrue(line.contains("\"private-msg-type\":\"global\""));
	}

	@Test
	public void twoPlayersWithOneNickAreBothReached() throws Exception {
		String room = fresh("g");
		MultiUserChat first = joinGlobal(room);
		// Both players join with the nick "Bob"; Unity sees the second speaker as "Bob1", and
		// "/bob1" addresses that player while "/bob" reaches the first.
		MultiUserChat second = join(player(), room, "Bob");
		PacketCollector firstInbox = chats(m_others.get(0));
		PacketCollector secondInbox = chats(m_others.get(1));
		say(first, "one", "");
		assertTrue(await("\"msg\": \"one\""));
		say(second, "two", "");
		assertTrue(awaitLine("\"msg\": \"two\"").contains("\"nick\":\"Bob1\""));
		ChatHelper.sendGlobalMessage("/bob to first", false);
		ChatHelper.sendGlobalMessage("/bob1 to second", false);
		assertTrue(((Message) firstInbox.nextResult(5000)).getBody().startsWith("to first#"));
		assertTrue(((Message) secondInbox.nextResult(5000)).getBody().startsWith("to second#"));
	}

	@Test
	public void nickChangesReachTheOthers() throws Exception {
		String global = fresh("g"), regional = fresh("r");
		MultiUserChat inGlobal = joinGlobal(global);
		ChatHelper.joinRegionalRoomWithName(regional);
		MultiUserChat inRegional = join(m_others.get(0), regional, "Bob");
		// The space in "Neo Nick" becomes '_' in the alert sent to both rooms and in the room nick
		// "Neo_Nick#" plus the user id.
		ChatHelper.updateUserNick("Neo Nick", m_user);
		for (MultiUserChat room : new MultiUserChat[] { inGlobal, inRegional }) {
			assertTrue(next(room, "***nick updated***#").getBody().contains("\"newNick\":\"Neo_Nick\""));
		}
		ChatHelper.sendGlobalMessage("renamed", false);
		assertTrue(next(inGlobal, "renamed#").getFrom().endsWith("/Neo_Nick#" + m_user));

		PacketCollector inbox = chats(m_others.get(0));
		// A nick-changed alert from Bob must go to AlertMessageReceivedCallback and rename him
		// locally, so "/zed" then reaches his connection.
		say(inGlobal, "***nick updated***", ",\"messageType\":\"alert\",\"alertType\":\"nick-changed\",\"newNick\":\"Zed\"");
		String alert = awaitLine("\"newNick\":\"Zed\"");
		assertTrue(alert.startsWith("ChatCallbackHandler-singleton/AlertMessageReceivedCallback: {"));
		assertTrue(alert.contains("\"jid\":\"" + id(m_others.get(0)) + "\""));
		ChatHelper.sendGlobalMessage("/zed hello Zed", false);
		assertTrue(((Message) inbox.nextResult(5000)).getBody().startsWith("hello Zed#"));
	}

	@Test
	public void unblockingReportsToUnityAndLetsMessagesThrough() throws Exception {
		MultiUserChat room = joinGlobal(fresh("g"));
		String bob = id(m_others.get(0));
		ChatHelper.blockUser(bob, "Bob");
		// The number passed to unblockUser is echoed back as the text of UnblockUserCallback.
		ChatHelper.unblockUser(bob, 7);
		assertTrue(await("UnblockUserCallback: 7"));
		assertFalse(ChatHelper.isAlreadyMuted(bob));
		say(room, "back", "");
		assertTrue(await("\"msg\": \"back\""));

		ChatHelper.blockUser(bob, "Bob");
		// unblockAllUsers clears the whole block list and echoes its number in the same way.
		ChatHelper.unblockAllUsers(8);
		assertTrue(await("UnblockUserCallback: 8"));
		assertTrue(ChatHelper.getAllBlockedJIds().isEmpty());
	}

	@Test
	public void tradeRoomCarriesMessagesBothWays() throws Exception {
		signIn();
		// The other player joins "trade" first; joinTradeRoom needs no name, and the present check
		// shows it enters that room.
		MultiUserChat other = join(player(), "trade", "Bob");
		ChatHelper.joinTradeRoom();
		assertTrue(present(other, m_user));
		ChatHelper.sendTradeMessage(" ", false);
		ChatHelper.sendTradeMessage("sell wood", false);
		assertTrue(next(other, "").getBody().startsWith("sell wood#"));
		say(other, "buy wood", "");
		assertTrue(awaitLine("\"msg\": \"buy wood\"").contains("{ \"type\": \"trade\","));
	}

	@Test
	public void attackAlertsReachTheOtherPlayers() throws Exception {
		MultiUserChat other = joinGlobal(fresh("g"));
		// The alert body begins "***attack***#", and its params carry room type, message type,
		// alert type, user id, opponent nick and revenge result, checked here joined by spaces.
		ChatHelper.sendUserAttackNotification("Bob", true);
		JSONObject params = params(next(other, "***attack***#"));
		assertEquals("global alert attack " + m_user + " Bob true", params.getString("roomType") + " "
				+ params.getString("messageType") + " " + params.getString("alertType") + " "
				+ params.getString("userId") + " " + params.getString("opponentNick") + " "
				+ params.getString("revengeResult"));

		// An incoming attack alert must go to AlertMessageReceivedCallback rather than
		// MessageReceivedCallback.
		say(other, "***attack***", ",\"messageType\":\"alert\",\"alertType\":\"attack\",\"revengeResult\":\"false\"");
		String alert = awaitLine("\"revengeResult\":\"false\"");
		assertTrue(alert.startsWith("ChatCallbackHandler-singleton/AlertMessageReceivedCallback: {"));
		assertTrue(alert.contains("\"alertType\":\"attack\""));
	}
}
