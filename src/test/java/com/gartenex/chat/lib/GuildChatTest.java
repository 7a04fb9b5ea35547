/*
 * Tests the guild room: messaging both ways, guild private messages, kicking and being kicked,
 * leaving, deleting, and join, leave and kick notifications. joinGuild signs in, waits for
 * GuildChatConnectedCallback and then adds another player named Bob. Outgoing traffic is read from
 * Bob's room or chat collector, and incoming traffic from the Unity log lines.
 */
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

public class GuildChatTest extends ChatTestBase {

	/** Signs in, joins the guild room as its owner, and lets another player join it. */
	private MultiUserChat joinGuild(String guild) throws Exception {
		signIn();
		ChatHelper.joinGuildRoom(guild);
		assertTrue(await("GuildChatConnectedCallback"));
		return join(player(), guild, "Bob");
	}

	@Test
	public void guildRoomCarriesMessagesBothWays() throws Exception {
		MultiUserChat other = joinGuild(fresh("guild"));
		// Also requires GuildUpdateCallback to have reached Unity after the other player joined.
		assertTrue(ChatHelper.isGuildRoomConnected());
		assertTrue(await("GuildUpdateCallback"));
		ChatHelper.sendGuildMessage("for the guild", false);
		assertTrue(next(other, "").getBody().startsWith("for the guild#"));
		say(other, "guild reply", "");
		assertTrue(awaitLine("\"msg\": \"guild reply\"").contains("{ \"type\": \"guild\","));

		XMPPTCPConnection bob = m_others.get(0);
		PacketCollector inbox = chats(bob);
		// The private message takes the target's user id and nick, arrives as a chat message, and
		// its params mark the room type as "guild".
		ChatHelper.sendGuildPrivateMessage("just us", id(bob), "Bob");
		Message received = (Message) inbox.nextResult(5000);
		assertTrue(received.getBody().startsWith("just us#"));
		assertEquals("guild", params(received).getString("roomType"));
	}

	@Test
	public void kicksOthersAndIsKicked() throws Exception {
		MultiUserChat other = joinGuild(fresh("guild"));
		// Kicking by nick and user id must remove the other player, whose MultiUserChat then
		// reports not joined.
		ChatHelper.kickUserFromGuild("Bob", id(m_others.get(0)));
		assertTrue(waitFor(() -> !other.isJoined(), 10000));

		// In this second part the roles are swapped: another player owns the room and the local
		// player joins it.
		String owned = fresh("guild");
		MultiUserChat owner = join(m_others.get(0), owned, "Boss");
		ChatHelper.joinGuildRoom(owned);
		assertTrue(present(owner, m_user));
		// The local player's room nick is its user id on both sides of '#', which is also what
		// present expects.
		owner.kickParticipant(m_user + "#" + m_user, null);
		assertTrue(await("GuildKickedCallback"));
		// Being kicked must both notify Unity and leave the guild room marked not connected.
		assertFalse(ChatHelper.isGuildRoomConnected());
	}

	@Test
	public void leavesAndDeletesTheGuildRoom() throws Exception {
		String guild = fresh("guild");
		MultiUserChat other = joinGuild(guild);
		// Leaving must send GuildLeaveCallback and clear the connected state. The same guild is
		// then rejoined to test deletion.
		ChatHelper.leaveGuildRoom();
		assertTrue(await("GuildLeaveCallback"));
		assertFalse(ChatHelper.isGuildRoomConnected());

		ChatHelper.joinGuildRoom(guild);
		assertTrue(present(other, m_user));
		ChatHelper.deleteGuildRoom();
		String bob = other.getRoom() + "/Bob#" + id(m_others.get(0));
		// After deleteGuildRoom, Bob's occupant entry disappears because the room no longer
		// exists.
		assertTrue(waitFor(() -> other.getOccupant(bob) == null, 10000));
	}

	@Test
	public void guildNotificationsReachTheOthers() throws Exception {
		MultiUserChat other = joinGuild(fresh("guild"));
		ChatHelper.sendGuildUserJoinNotification("Ann", "a1");
		ChatHelper.sendGuildUserLeaveNotification("Ann", "a1");
		ChatHelper.sendGuildUserKickNotification("Boss", "Ann", "a1");
		JSONObject params = null;
		// The three notifications are read in the order they were sent. params keeps the last one,
		// the kick, whose moderator nick is checked after the loop.
		for (String type : new String[] { "guild-join", "guild-leave", "guild-kick" }) {
			params = params(next(other, "***" + type + "***#"));
			assertEquals(type + " notification guild Ann a1", params.getString("notificationType") + " "
					+ params.getString("messageType") + " " + params.getString("roomType") + " "
					+ params.getString("nick") + " " + params.getString("userId"));
		}
		assertEquals("Boss", params.getString("moderatorNick"));

		// A notification-type message from another player must go to
		// NotificationMessageReceivedCallback.
		say(other, "***guild-join***", ",\"messageType\":\"notification\",\"notificationType\":\"guild-join\",\"nick\":\"Cid\"");
		String line = awaitLine("\"nick\":\"Cid\"");
		assertTrue(line.startsWith("ChatCallbackHandler-singleton/NotificationMessageReceivedCallback: {"));
	}
}
