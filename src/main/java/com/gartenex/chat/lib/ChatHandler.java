/*
 * Runs the game's XMPP chat through Smack. It connects and logs in through a ChatService, then
 * joins multi-user rooms: global and regional rooms, each paired with a "-join" room, plus trade
 * and guild rooms. It sends room, private and notice messages and keeps a server privacy list of
 * blocked users. Outgoing messages carry their text, then '#' and a JSON object with at least time
 * and hash; per-room listener objects pass incoming ones to proccessMsg, which parses that suffix
 * and forwards results to Unity through ChatHelper. One shared instance holds the connection flag,
 * the nick and id maps and the blocked-user map, and login must run before messages flow because
 * it creates those maps.
 */
package com.gartenex.chat.lib;

import static com.gartenex.chat.lib.ChatConstants.*;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.privacy.PrivacyList;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHandler {

	/**
	 * Created by the first getInstance call and reused from then on.
	 */
	private static ChatHandler s_instance = null;

	private ChatService m_chatService = null;

	/**
	 * Set by RoomsJoinedSuccessfully, by authentication and by successful reconnection. Cleared by
	 * setupStream before a new connect, by freeResources, and by the connection listener on close
	 * or failed reconnect. While it is true, setupConnection does nothing and returns true.
	 */
	private boolean m_isConnectionOpen;
	private String m_userId;
	private String m_password;
	private String m_hostName;
	private String m_hostUrl;
	private String m_regionGetUrl;
	private String m_conferenaceName;
	/**
	 * Bumped into every hash, so two messages sent in the same server-time value still get
	 * different hashes.
	 */
	private int m_msgCounter;
	/**
	 * Only stored and returned here.
	 */
	private boolean m_isBindToChatService;

	private MultiUserChat m_globalGroupChat;
	private MultiUserChat m_regionalGroupChat;
	private MultiUserChat m_tradeGroupChat;
	private MultiUserChat m_guildGroupChat;
	/**
	 * The "-join" companion rooms, joined alongside the global and regional rooms with their own
	 * listener instances.
	 */
	private MultiUserChat m_globalGroupChatJoin;
	private MultiUserChat m_regionalGroupChatJoin;

	/**
	 * Maps a lower-cased, possibly suffixed nick to a user id; saveUser fills it. "/nick text"
	 * private messages are resolved through it. Login replaces it with an empty map.
	 */
	private HashMap<String, String> m_userNickToJIdMapping;
	/**
	 * Maps a user id to the nick as first saved, including any suffix. It supplies the nick shown
	 * on the local echo of an outgoing private message.
	 */
	private HashMap<String, String> m_userJIdToOriginalNickMapping;
	/**
	 * Maps a blocked user id to a nick. It mirrors the server privacy list through
	 * initPrivacyList, and proccessMsg uses it to drop senders.
	 */
	private HashMap<String, String> m_blockedUsers;

	private boolean m_isGuildRoomConnected;
	/**
	 * Listener objects are kept in fields because removing a listener needs the same instance that
	 * was added.
	 */
	private BobChatConnectionListner chatConnectionListner = new BobChatConnectionListner();
	private GlobalMessagesListner globalMessagesListner = new GlobalMessagesListner();
	private RegionalMessagesListner regionalMessagesListner = new RegionalMessagesListner();
	private TradeMessagesListner tradeMessagesListner = new TradeMessagesListner();
	private GuildMessagesListner guildMessagesListner = new GuildMessagesListner();
	private GuildParticipantListener guildParticipantListener = new GuildParticipantListener();
	private GuildUserStateListener guildUserStateListener = new GuildUserStateListener();
	private GlobalMessagesListner globalMessagesListnerJoin = new GlobalMessagesListner();
	private RegionalMessagesListner regionalMessagesListnerJoin = new RegionalMessagesListner();
	private PrivateMessageListner privateMessageListner = new PrivateMessageListner();
	private Integer checkcounter = 1;

	private ChatHandler() {
		// Lifts StrictMode checks for the thread that first calls getInstance, so network calls
		// made on it are not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Smack's Android setup takes an application Context from Unity's current activity, so
		// getInstance must not run before that activity exists.
		SmackAndroid.init(UnityPlayer.currentActivity.getApplicationContext());
	}

	public static ChatHandler getInstance() {
		if (s_instance == null) {
			s_instance = new ChatHandler();
		}

		return s_instance;
	}

	public void setChatService(ChatService chatService) {
		m_chatService = chatService;
	}

	public boolean isBindToChatService() {
		return m_isBindToChatService;
	}

	public void setBindToChatService(boolean isBind) {
		m_isBindToChatService = isBind;
	}

	String getRoomsGetUrl() {
		return m_regionGetUrl;
	}

	/**
	 * Joins pRoomName and its "-join" companion under the room nick user nick, spaces as
	 * underscores, then '#' and the user id; nick "Big Bob" with id 42 gives "Big_Bob#42". Any
	 * failure clears both room fields and schedules another attempt with the same name.
	 */
	void joinGlobalRoom(final String pRoomName) {
		try {
			// Old room objects are detached and left first so the shared listener instances are not
			// fed by two rooms at once. After a new sign-in they belong to the closed connection and
			// cannot be left, which must not stop the join.
			if (m_chatService.getChatConnection().isConnected()) {
				if (m_globalGroupChat != null) {
					m_globalGroupChat
							.removeMessageListener(globalMessagesListner);
					leaveRoom(m_globalGroupChat);
				}
				if (m_globalGroupChatJoin != null) {
					m_globalGroupChatJoin
							.removeMessageListener(globalMessagesListnerJoin);
					leaveRoom(m_globalGroupChatJoin);
				}

				m_globalGroupChat = new MultiUserChat(
						m_chatService.getChatConnection(), pRoomName
								+ m_conferenaceName + m_hostName);
				m_globalGroupChat.join(Utility.nativeGetUserNick().replace(' ',
						'_')
						+ '#' + m_userId);
				m_globalGroupChat.addMessageListener(globalMessagesListner);

				m_globalGroupChatJoin = new MultiUserChat(
						m_chatService.getChatConnection(), pRoomName + "-join"
								+ m_conferenaceName + m_hostName);
				m_globalGroupChatJoin.join(Utility.nativeGetUserNick().replace(
						' ', '_')
						+ '#' + m_userId);
				m_globalGroupChatJoin
						.addMessageListener(globalMessagesListnerJoin);
				return;
			} else {
				// Thrown only to reach the retry path below when the connection is down.
				throw new Exception();
			}

		} catch (Exception e) {
			// Listeners come off before the references are dropped, so a half-joined room cannot
			// keep feeding the shared listener objects.
			if (m_globalGroupChat != null) {
				m_globalGroupChat.removeMessageListener(globalMessagesListner);
			}
			if (m_globalGroupChatJoin != null) {
				m_globalGroupChatJoin
						.removeMessageListener(globalMessagesListnerJoin);
			}
			m_globalGroupChatJoin = null;
			m_globalGroupChat = null;
			// A Handler built on the UI thread posts to the main Looper, waits 9999 ms, then hands
			// the join to AsyncTask's background executor so the blocking network calls stay off
			// the UI thread. Each failure schedules another attempt, so attempts continue until
			// one join succeeds.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							AsyncTask.execute(new Runnable() {
								public void run() {
									joinGlobalRoom(pRoomName);
								}
							});
						}
					}, 9999);
				}
			});
		}

	}

	/**
	 * Errors are only logged so callers continue; a room from a closed connection cannot be left.
	 */
	private void leaveRoom(MultiUserChat pRoom) {
		try {
			pRoom.leave();
		} catch (Exception e) {
			LogError(e);
		}
	}

	/**
	 * Same steps and retry cycle as joinGlobalRoom, using the regional room fields and listener
	 * instances.
	 */
	void joinRegionalRoom(final String pRoomName) {
		try {
			if (m_chatService.getChatConnection().isConnected()) {
				// As in joinGlobalRoom, old rooms are detached and left before new ones are
				// joined.
				if (m_regionalGroupChat != null) {
					m_regionalGroupChat
							.removeMessageListener(regionalMessagesListner);
					leaveRoom(m_regionalGroupChat);
				}
				if (m_regionalGroupChatJoin != null) {
					m_regionalGroupChatJoin
							.removeMessageListener(regionalMessagesListnerJoin);
					leaveRoom(m_regionalGroupChatJoin);
				}

				m_regionalGroupChat = new MultiUserChat(
						m_chatService.getChatConnection(), pRoomName
								+ m_conferenaceName + m_hostName);
				m_regionalGroupChat.join(Utility.nativeGetUserNick().replace(
						' ', '_')
						+ '#' + m_userId);
				m_regionalGroupChat.addMessageListener(regionalMessagesListner);

				m_regionalGroupChatJoin = new MultiUserChat(
						m_chatService.getChatConnection(), pRoomName + "-join"
								+ m_conferenaceName + m_hostName);
				m_regionalGroupChatJoin.join(Utility.nativeGetUserNick()
						.replace(' ', '_')
						+ '#' + m_userId);
				m_regionalGroupChatJoin
						.addMessageListener(regionalMessagesListnerJoin);

				return;
			} else {
				throw new Exception();
			}

		} catch (Exception e) {
			if (m_regionalGroupChat != null) {
				m_regionalGroupChat
						.removeMessageListener(regionalMessagesListner);
			}
			if (m_regionalGroupChatJoin != null) {
				m_regionalGroupChatJoin
						.removeMessageListener(regionalMessagesListnerJoin);
			}
			m_regionalGroupChat = null;
			m_regionalGroupChatJoin = null;
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							AsyncTask.execute(new Runnable() {
								public void run() {
									joinRegionalRoom(pRoomName);
								}
							});
						}
					}, 9999);
				}
			});
		}
	}

	/**
	 * Joins the one trade room, with no "-join" companion, after detaching a previous one.
	 */
	void joinTradeRoom() {
		try {
			if (m_tradeGroupChat != null) {
				m_tradeGroupChat.removeMessageListener(tradeMessagesListner);
			}
			m_tradeGroupChat = new MultiUserChat(
					m_chatService.getChatConnection(), CHAT_TYPE_TRADE
							+ m_conferenaceName + m_hostName);
			m_tradeGroupChat.join(Utility.nativeGetUserNick().replace(' ', '_')
					+ '#' + m_userId);
			m_tradeGroupChat.addMessageListener(tradeMessagesListner);
		} catch (Exception e) {
			LogError(e);
		}
	}

	/**
	 * Leaves a guild room it is in, then joins this one; on failure it stays not connected.
	 */
	void joinGuildRoom(String pRoomName) {
		// Switching rooms goes through leaveGuildRoom, so Unity also gets a guild-leave callback
		// before the new join.
		if (m_guildGroupChat != null) {
			leaveGuildRoom();
		}
		try {
			m_guildGroupChat = new MultiUserChat(
					m_chatService.getChatConnection(), pRoomName
							+ m_conferenaceName + m_hostName);
			m_guildGroupChat.join(Utility.nativeGetUserNick().replace(' ', '_')
					+ '#' + m_userId);
			m_guildGroupChat.addMessageListener(guildMessagesListner);
			m_guildGroupChat.addParticipantListener(guildParticipantListener);
			m_guildGroupChat.addUserStatusListener(guildUserStateListener);
			// The flag and the Unity callback come only after the join and all three listener
			// registrations have succeeded.
			m_isGuildRoomConnected = true;
			ChatHelper.guildChatConnected();
		} catch (Exception e) {
			m_guildGroupChat = null;
			LogError(e);
		}
	}

	/**
	 * Copies the reference and clears it first, so listeners are detached before the leave request
	 * is sent. The handler counts as out of the room even if leaving fails. Unity gets the leave
	 * callback in every case, including when no room was joined.
	 */
	void leaveGuildRoom() {
		MultiUserChat guildRoom = m_guildGroupChat;
		clearGuildRoom();
		if (guildRoom != null) {
			leaveRoom(guildRoom);
		}
		ChatHelper.guildLeaveNotification();
	}

	/**
	 * The owner destroys the room; then the same clean-up as leaving.
	 */
	void destroyGuildRoom() {
		try {
			if (m_guildGroupChat != null) {
				// No reason and no alternate room are passed. A failure is logged, and the local
				// leave below still runs.
				m_guildGroupChat.destroy(null, null);
			}
		} catch (Exception e) {
			LogError(e);
		}
		leaveGuildRoom();
	}

	/**
	 * Detaches all guild listeners before the room reference is dropped.
	 */
	private void clearGuildRoom() {
		if (m_guildGroupChat != null) {
			m_guildGroupChat.removeMessageListener(guildMessagesListner);
			m_guildGroupChat
					.removeParticipantListener(guildParticipantListener);
			m_guildGroupChat.removeUserStatusListener(guildUserStateListener);
		}
		m_guildGroupChat = null;
		m_isGuildRoomConnected = false;
	}

	/**
	 * Must be called before setupConnection: setupStream reports no configuration while the host
	 * name is null, and m_hostUrl is what connectToChatServer receives.
	 */
	void setHostName(String hostName, String hostUrl, String regionGetUrl) {
		m_hostName = hostName;
		m_hostUrl = hostUrl;
		m_regionGetUrl = regionGetUrl;
		m_conferenaceName = "@conference.";
	}

	boolean isConnected() {
		return m_isConnectionOpen;
	}

	/**
	 * Marks the connection open and tells Unity; after this, setupConnection returns true at once.
	 */
	void RoomsJoinedSuccessfully() {
		m_isConnectionOpen = true;
		ChatHelper.connectedToChatServer();
	}

	/**
	 * Returns true at once while the connection is marked open. Otherwise it calls setupStream up
	 * to MAX_CONNECT_RETRIES times. setupStream returns false only when no host name is set, so
	 * that result repeats until the count runs out and false is returned. The first true result
	 * returns true. Any exception ends the loop at once with a disconnect callback and false.
	 */
	public boolean setupConnection() {
		if (!m_isConnectionOpen) {
			int retryCount = 0;
			while (retryCount < MAX_CONNECT_RETRIES) {
				try {
					retryCount++;
					if (setupStream()) {
						ChatHelper.connectedToChatServer();
						return true;
					}
				} catch (Exception e) {
					ChatHelper.disconnectedFromChatServer();
					LogError(e);
					return false;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Both arguments must be non-null, or it returns false with nothing changed. The user id is
	 * also passed to Utility.setUserNick. The nick, id and blocked maps are replaced with empty
	 * ones before the attempt, so earlier entries are gone even if login fails.
	 */
	boolean login(String userId, String password) {
		if ((userId != null) && (password != null)) {
			m_userId = userId;
			m_password = password;
			Utility.setUserNick(m_userId);
			m_userNickToJIdMapping = new HashMap<String, String>();
			m_userJIdToOriginalNickMapping = new HashMap<String, String>();
			m_blockedUsers = new HashMap<String, String>();
			Log.i("ChatClient", "About to Login");
			if (tryLogin()) {
				// Anonymous sessions skip presence, the privacy list and the private listener, but
				// still return true.
				if (!m_chatService.getChatConnection().isAnonymous()) {
					goOnline();
					initPrivacyList();
					// Private messages come through this connection-wide listener, filtered to
					// chat-type messages, rather than through a room.
					m_chatService
							.getChatConnection()
							.addPacketListener(privateMessageListner,
									new MessageTypeFilter(Message.Type.chat));
				}
				return true;
			} else {
				Log.i("ChatClient", "Fogin Failed");
			}
		}
		return false;
	}

	/**
	 * Acts only on an existing, connected connection. freeResources runs first so the unavailable
	 * presence goes out before the socket closes. Errors are ignored.
	 */
	void disconnect() {
		try {
			if (m_chatService.getChatConnection() != null
					&& m_chatService.getChatConnection().isConnected()) {
				freeResources();
				m_chatService.getChatConnection().disconnect();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Text starting with "/" is private: "/bob hi" goes to the id saved for "bob", tagged as typed
	 * in the global room. Other text is trimmed and sent to the global room as text#{time,hash},
	 * unless isDuplicate is set. Either way it is echoed to Unity with the same time and hash.
	 * Null, blank or disconnected input does nothing.
	 */
	void sendGlobalMessage(String msg, boolean isDuplicate) {
		try {
			if (msg == null
					|| !m_chatService.getChatConnection().isConnected()) {
				return;
			}

			msg = msg.trim();

			if (msg.length() == 0) {
				return;
			}

			if (isPrivateMessage(msg)) {
				String nick = extractUserNickOfPrivateMessage(msg);
				// The lookup key is lower-cased by extractUserNickOfPrivateMessage, matching how
				// saveUser stores nicks.
				String userId = getUserIdFromNick(nick);
				String originalNick = getUserOriginalNickFromId(userId);
				sendPrivateMessage(userId,
						extractMessageContentsOfPrivateMessage(msg), "global",
						originalNick, isDuplicate);
			} else {
				String time = String.valueOf(Utility.nativeGetCurrentServerTime());
				// The hash joins time, counter and user id: time "1234", counter 5 and id "42"
				// give "123442"... more exactly "1234" + "5" + "42" = "1234542".
				String hash = time + (++m_msgCounter) + m_userId;
				// A duplicate is not sent again but still uses up a counter value and is echoed
				// locally.
				if (!isDuplicate) {
					JSONObject paramsJson = new JSONObject();
					try {
						paramsJson.put("time", time);
						paramsJson.put("hash", hash);
					} catch (JSONException e) {
						return;
					}
					String body = msg + "#" + paramsJson.toString();
					Message newGlobalMsg = m_globalGroupChat.createMessage();
					newGlobalMsg.setBody(body);
					m_globalGroupChat.sendMessage(newGlobalMsg);
				}
				// Runs whether or not the send happened, so a duplicate still appears locally with
				// a fresh time and hash.
				globalMessagePostTask(msg, time, hash);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Same rules as sendGlobalMessage, with the regional room and the "regional" type on the echo
	 * and on private messages.
	 */
	void sendRegionalMessage(String msg, boolean isDuplicate) {
		try {
			if (msg == null
					|| !m_chatService.getChatConnection().isConnected()) {
				return;
			}

			msg = msg.trim();

			if (msg.length() == 0) {
				return;
			}

			if (isPrivateMessage(msg)) {
				String nick = extractUserNickOfPrivateMessage(msg);
				String userId = getUserIdFromNick(nick);
				String originalNick = getUserOriginalNickFromId(userId);
				sendPrivateMessage(userId,
						extractMessageContentsOfPrivateMessage(msg),
						"regional", originalNick, isDuplicate);
			} else {
				String time = String.valueOf(Utility.nativeGetCurrentServerTime());
				String hash = time + (++m_msgCounter) + m_userId;
				if (!isDuplicate) {
					JSONObject paramsJson = new JSONObject();
					try {
						paramsJson.put("time", time);
						paramsJson.put("hash", hash);
					} catch (JSONException e) {
						return;
					}
					String body = msg + "#" + paramsJson.toString();
					Message newGlobalMsg = m_regionalGroupChat
							.createMessage();
					newGlobalMsg.setBody(body);
					m_regionalGroupChat.sendMessage(newGlobalMsg);
				}
				regionalMessagePostTask(msg, time, hash);
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Shares sendRoomMessage; CHAT_TYPE_TRADE is both the echo's type and a private message's
	 * roomType.
	 */
	void sendTradeMessage(String msg, boolean isDuplicate) {
		sendRoomMessage(m_tradeGroupChat, CHAT_TYPE_TRADE, msg, isDuplicate);
	}

	/**
	 * Same rules as sendGlobalMessage, for the trade and guild rooms; the local post carries the
	 * room's type.
	 */
	private void sendRoomMessage(MultiUserChat room, String roomType, String msg,
			boolean isDuplicate) {
		try {
			if (msg == null
					|| !m_chatService.getChatConnection().isConnected()) {
				return;
			}

			msg = msg.trim();

			if (msg.length() == 0) {
				return;
			}

			if (isPrivateMessage(msg)) {
				String userId = getUserIdFromNick(extractUserNickOfPrivateMessage(msg));
				sendPrivateMessage(userId,
						extractMessageContentsOfPrivateMessage(msg), roomType,
						getUserOriginalNickFromId(userId), isDuplicate);
			} else {
				String time = String.valueOf(Utility.nativeGetCurrentServerTime());
				String hash = time + (++m_msgCounter) + m_userId;
				if (!isDuplicate) {
					JSONObject paramsJson = new JSONObject();
					// Unlike the global path, a JSONException here falls through to the outer
					// catch, which also drops the message silently.
					paramsJson.put("time", time);
					paramsJson.put("hash", hash);
					// If the room field is null, createMessage throws and the outer catch ends the
					// call before the local echo.
					Message newRoomMsg = room.createMessage();
					newRoomMsg.setBody(msg + "#" + paramsJson.toString());
					room.sendMessage(newRoomMsg);
				}
				roomMessagePostTask(msg, time, hash, roomType);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * With no guild room joined, m_guildGroupChat is null and nothing is sent or echoed.
	 */
	void sendGuildMessage(String msg, boolean isDuplicate) {
		sendRoomMessage(m_guildGroupChat, CHAT_TYPE_GUILD, msg, isDuplicate);
	}

	/**
	 * For a caller that already knows the target id and nick, so no "/nick" parsing or lookup
	 * happens. The message is never treated as a duplicate.
	 */
	void sendGuildPrivateMessage(String msg, String userId, String nick) {
		try {
			sendPrivateMessage(userId, msg, CHAT_TYPE_GUILD, nick, false);
		} catch (Exception e) {
			LogError(e);
		}
	}

	/**
	 * isUserWon goes out as the string "true" or "false" under KEY_CHAT_REVENGE_RESULT.
	 * CHAT_ALERT_TYPE_ATTACK is both the body's subtype and the value of KEY_CHAT_ALERT_TYPE.
	 */
	void sendUserAttackNotification(String opponentNick, boolean isUserWon) {
		sendRoomNotice(m_globalGroupChat, CHAT_TYPE_GLOBAL, CHAT_TYPE_ALERT_MSG,
				CHAT_ALERT_TYPE_ATTACK, KEY_CHAT_ALERT_TYPE,
				CHAT_ALERT_TYPE_ATTACK, KEY_CHAT_USER_ID, m_userId,
				KEY_CHAT_OPPONENT_NICK, opponentNick, KEY_CHAT_REVENGE_RESULT,
				String.valueOf(isUserWon));
	}

	/**
	 * The moderator nick uses the literal key "moderatorNick"; the kicked user's nick and id use
	 * the shared nick and user-id keys.
	 */
	void sendGuildUserKickNotification(String moderatorNick,
			String kickedUserNick, String kickedUserId) {
		sendRoomNotice(m_guildGroupChat, CHAT_TYPE_GUILD, CHAT_TYPE_NOTIFICATION,
				CHAT_NOTIFICATION_TYPE_GUILD_KICK, CHAT_KEY_NOTIFICATION_TYPE,
				CHAT_NOTIFICATION_TYPE_GUILD_KICK, KEY_CHAT_NICK, kickedUserNick,
				KEY_CHAT_USER_ID, kickedUserId, "moderatorNick", moderatorNick);
	}

	void sendGuildUserJoinNotification(String joinedUserNick,
			String joinedUserId) {
		sendRoomNotice(m_guildGroupChat, CHAT_TYPE_GUILD, CHAT_TYPE_NOTIFICATION,
				CHAT_NOTIFICATION_TYPE_GUILD_JOIN, CHAT_KEY_NOTIFICATION_TYPE,
				CHAT_NOTIFICATION_TYPE_GUILD_JOIN, KEY_CHAT_NICK, joinedUserNick,
				KEY_CHAT_USER_ID, joinedUserId);
	}

	void sendGuildUserLeaveNotification(String leaveUserNick,
			String leaveUserId) {
		sendRoomNotice(m_guildGroupChat, CHAT_TYPE_GUILD, CHAT_TYPE_NOTIFICATION,
				CHAT_NOTIFICATION_TYPE_GUILD_LEAVE, CHAT_KEY_NOTIFICATION_TYPE,
				CHAT_NOTIFICATION_TYPE_GUILD_LEAVE, KEY_CHAT_NICK, leaveUserNick,
				KEY_CHAT_USER_ID, leaveUserId);
	}

	/**
	 * Rebuilds the room nick the way joins build it; "Big Bob" with id 42 gives "Big_Bob#42". No
	 * reason is given. A missing room or a refused kick is only logged.
	 */
	void kickUserFromGuild(String kickedUserNick, String kickedUserId) {
		try {
			m_guildGroupChat.kickParticipant(kickedUserNick.replace(' ', '_')
					+ '#' + kickedUserId, null);
		} catch (Exception e) {
			LogError(e);
		}
	}

	boolean isGuildRoomConnected() {
		return m_isGuildRoomConnected;
	}

	void updateUserPassword(String newPassword) {

	}

	/**
	 * Sends a notice to the regional and global rooms under the old room nick, then changes the
	 * nick in those two rooms only. Spaces become underscores in both nicks. Errors are swallowed:
	 * if the regional change throws, the global change is not tried.
	 */
	void updateUserNick(String newNick, String oldNick) {
		try {
			newNick = newNick.replace(' ', '_');
			oldNick = oldNick.replace(' ', '_');
			if (m_chatService.getChatConnection().isConnected()) {
				sendNickChangedMessage(newNick, oldNick, m_regionalGroupChat,
						"regional");
				sendNickChangedMessage(newNick, oldNick, m_globalGroupChat,
						"global");
				m_regionalGroupChat.changeNickname(newNick + '#' + m_userId);
				m_globalGroupChat.changeNickname(newNick + '#' + m_userId);
			}
		} catch (Exception e) {
		}
	}

	boolean isMyUserId(String userId) {
		return m_userId.equals(userId);
	}

	/**
	 * Reads only the local map, which login loads from the server privacy list.
	 */
	boolean isAlreadyMuted(String userId) {
		return m_blockedUsers.containsKey(userId);
	}

	/**
	 * True only when the "/nick" part names a nick saved by saveUser.
	 */
	boolean isValidPrivateMessage(String msg) {
		String nick = extractUserNickOfPrivateMessage(msg);
		String userId = getUserIdFromNick(nick);
		return (userId != null);
	}

	String getPrivateUserNick(String msg) {
		return extractUserNickOfPrivateMessage(msg);
	}

	/**
	 * Returns "" rather than null for an unknown nick. The nick is looked up as given, while
	 * stored keys are lower-cased.
	 */
	String getUserJIDOfNick(String nick) {
		String jid = m_userNickToJIdMapping.get(nick);
		if (jid == null) {
			jid = "";
		}
		return jid;
	}

	/**
	 * Returns everything after the first space, untrimmed: "/bob hi there" gives "hi there". It
	 * returns "" when there is no space.
	 */
	String extractPrivateMessage(String msg) {
		int spaceIndex = msg.indexOf(" ");
		return (spaceIndex == -1) ? "" : msg.substring(spaceIndex + 1);
	}

	/**
	 * The local map changes even while offline, so the user is muted for this session; the server
	 * list changes only while connected. A missing list is first created with the placeholder
	 * item. The new item is then appended to the items read back, and the whole list is written to
	 * the server.
	 */
	void blockUser(String userId, String userNick) {
		try {
			this.m_blockedUsers.put(userId, userNick);
			if (m_chatService.getChatConnection().isConnected()) {
				PrivacyList privacyList = getPrivacyList();
				if (privacyList == null) {
					createPrivacyList();
					privacyList = getPrivacyList();
				}
				if (privacyList != null) {
					PrivacyItem privacyItem = createPrivacyItem(userId,
							userNick);
					List<PrivacyItem> privacyItems = privacyList.getItems();
					privacyItems.add(privacyItem);
					PrivacyListManager plm = getPrivacyListManager();
					plm.updatePrivacyList(getPrivateListName(), privacyItems);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Matches items by the id inside their value, which has the form nick#id@host. For
	 * "bob#42@host", the text before the last '@' is "bob#42", and the id after the last '#' is
	 * "42". Only the first match is removed.
	 */
	void unblockUser(String userId) {
		try {
			if (m_chatService.getChatConnection().isConnected()) {
				PrivacyList privacyList = getPrivacyList();

				if (privacyList != null) {

					List<PrivacyItem> items = privacyList.getItems();

					for (int i = 0; i < items.size(); i++) {
						PrivacyItem privacyItem = items.get(i);
						String value = privacyItem.getValue();
						// The placeholder "temp@host" reduces to "temp", which has no '#', so it
						// is never matched. A value without '@' makes substring throw, and the
						// outer catch ends the call.
						value = value.substring(0, value.lastIndexOf("@"));
						int separatorIndex = value.lastIndexOf("#");
						if (separatorIndex > -1) {
							String jid = value.substring(separatorIndex + 1,
									value.length());
							if (jid.equals(userId)) {
								items.remove(i);
								break;
							}
						}
					}
					// If no items are left, the list is reset to the placeholder through
					// unblockAllUsers, which also empties the whole local map. While offline or
					// without a server list, the local entry stays.
					if (items.size() == 0) {
						unblockAllUsers();
					} else {
						m_blockedUsers.remove(userId);
						PrivacyListManager plm = getPrivacyListManager();
						plm.updatePrivacyList(getPrivateListName(), items);
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Nothing changes while disconnected. Otherwise the local map is cleared and the server list
	 * is overwritten with only the placeholder item. An XMPP privacy list sent with no items is a
	 * removal request, so the one item keeps the list in place.
	 */
	void unblockAllUsers() {
		try {
			if (m_chatService.getChatConnection().isConnected()) {
				m_blockedUsers.clear();
				PrivacyListManager plm = getPrivacyListManager();
				plm.updatePrivacyList(getPrivateListName(),
						getDummyPrivacyListItems());
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the internal map itself, so changes made by a caller change the handler's blocked
	 * state.
	 */
	HashMap<String, String> getAllBlockedUsers() {
		return m_blockedUsers;
	}

	/**
	 * Copies the blocked ids into a new list in HashMap iteration order.
	 */
	ArrayList<String> getAllBlockedJIds() {
		Set<String> keySet = m_blockedUsers.keySet();
		ArrayList<String> blockedIds = new ArrayList<String>();
		for (String jid : keySet) {
			blockedIds.add(jid);
		}
		return blockedIds;
	}

	/**
	 * Sends unavailable presence and marks the connection closed, then removes the connection
	 * listener and the global and regional room listeners. The "-join", trade, guild and private
	 * listeners are not removed here. An exception silently skips the remaining steps.
	 */
	void freeResources() {
		try {
			goOffline();
			m_isConnectionOpen = false;

			m_chatService.getChatConnection().removeConnectionListener(
					chatConnectionListner);
			if (m_globalGroupChat != null) {
				m_globalGroupChat
						.removeMessageListener(globalMessagesListner);
			}
			if (m_regionalGroupChat != null) {
				m_regionalGroupChat
						.removeMessageListener(regionalMessagesListner);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Keeps one lower-cased nick key per user id so "/nick" private messages resolve to one user.
	 * The local user is never stored. On a clash with another id, a counter is appended: if "bob"
	 * already maps to id 7, id 9 is stored as "bob1" and gets "Bob1" back; a further clash tries
	 * "bob12". The attempts are bounded by the map size plus one. Both the stored and the returned nick
	 * carry the suffix.
	 */
	String saveUser(String nick, String jid) {
		if (!jid.equals(m_userId)) {
			String senderNick = nick.toLowerCase();

			// With an empty map, the first nick is stored directly; no clash is possible yet.
			if (m_userNickToJIdMapping.size() != 0) {
				int nickPostfix = 1;
				// If every attempt clashes, nothing is stored and the last suffixed nick is still
				// returned.
				for (int i = m_userNickToJIdMapping.size(); i >= 0; i--) {
					String preJId = m_userNickToJIdMapping.get(senderNick);
					if (preJId == null) {
						m_userNickToJIdMapping.put(senderNick, jid);
						m_userJIdToOriginalNickMapping.put(jid, nick);
						break;
					} else if (preJId.equals(jid)) {
						break;
					} else {
						senderNick += nickPostfix;
						nick += nickPostfix;
						nickPostfix++;
					}
				}

			} else {
				m_userNickToJIdMapping.put(senderNick, jid);
				m_userJIdToOriginalNickMapping.put(jid, nick);
			}
		}
		return nick;
	}

	private void retryConnectWithDelay() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
					}
				}, 9999);
			}
		});

	}

	/**
	 * Only the host name is checked; m_hostUrl and m_regionGetUrl are not.
	 */
	private boolean isServerConfigurationAvailable() {
		return m_hostName != null;
	}

	/**
	 * Connects only when there is no connection or it is not connected; an already connected one
	 * counts as success with no work. A new connection gets startAutoSendPresence(60) and the
	 * connection listener. Connect failures propagate to setupConnection, and without a host name
	 * it returns false.
	 */
	private boolean setupStream() throws Exception {
		Log.i("ChatClient", "setupStream 1");
		if (isServerConfigurationAvailable()) {
			Log.i("ChatClient", "setupStream 2");
			if (m_chatService == null)
				Log.i("ChatClient", "setupStream chat service is null");
			if (m_chatService.getChatConnection() == null
					|| !m_chatService.getChatConnection().isConnected()) {
				Log.i("ChatClient", "setupStream 3");
				m_isConnectionOpen = false;
				m_chatService.connectToChatServer(m_hostUrl);
				m_chatService.startAutoSendPresence(60);
				m_chatService.getChatConnection().addConnectionListener(
						chatConnectionListner);
			}
			Log.i("ChatClient", "setupStream 4");
			return true;
		}
		return false;
	}

	private boolean tryLogin() {
		boolean isSucceeded = false;
		try {
			// Unity's "Main Camera" object gets AndroidCall with a leading space, the user id, a
			// space and the password; id "42" and password "pw" give " 42 pw".
			UnityPlayer.UnitySendMessage("Main Camera",
					"AndroidCall", " " + m_userId + " " + m_password);
			// Any exception from login means failure, and its cause is discarded.
			m_chatService.getChatConnection().login(m_userId, m_password);
			isSucceeded = true;
		} catch (Exception e) {
		}
		return isSucceeded;
	}

	/**
	 * Sends available presence only when connected. Errors are ignored.
	 */
	private void goOnline() {
		try {
			if (m_chatService.getChatConnection().isConnected()) {
				Presence presence = new Presence(Presence.Type.available);
				m_chatService.getChatConnection().sendPacket(presence);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sends unavailable presence only when connected. Errors are ignored.
	 */
	private void goOffline() {
		try {
			if (m_chatService.getChatConnection().isConnected()) {
				Presence presence = new Presence(Presence.Type.unavailable);
				m_chatService.getChatConnection().sendPacket(presence);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false when the server does not offer account creation or creation fails; failures
	 * are logged.
	 */
	public boolean createNewUser(String userId, String password) {
		AccountManager aMngr = AccountManager
				.getInstance(m_chatService.getChatConnection());
		boolean isAccountCreated = false;
		try {

			if (aMngr.supportsAccountCreation()) {
				aMngr.createAccount(userId, password);
				isAccountCreated = true;
			}
		} catch (Exception e) {
			LogError(e);
		}
		return isAccountCreated;
	}

	/**
	 * Sends text#{time,hash,nick,roomType} as a chat message to userId@m_hostName. The nick is the
	 * local user's, so the receiving proccessMsg reads the sender's nick from params rather than
	 * from the address. Null or empty text sends nothing and echoes nothing.
	 */
	private void sendPrivateMessage(String userId, String msg,
			String fromRoom, String senderNick, boolean isDuplicated)
			throws XMPPException {
		if (msg == null || msg.length() == 0) {
			return;
		}
		try {
			String time = String.valueOf(Utility.nativeGetCurrentServerTime());
			if (!isDuplicated) {
				// The counter is bumped only for a real send, unlike the room paths, which bump it
				// for duplicates too.
				String hash = time + (++m_msgCounter) + m_userId;
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("time", time);
				paramsJson.put("hash", hash);
				paramsJson.put("nick", Utility.nativeGetUserNick().replace(' ',
						'_'));
				paramsJson.put("roomType", fromRoom);

				String body = msg + "#" + paramsJson.toString();
				Message privateMsg = new Message(userId + "@" + m_hostName,
						Message.Type.chat);
				privateMsg.setBody(body);
				m_chatService.getChatConnection().sendPacket(privateMsg);
			}

			// The echo runs for duplicates as well; callers pass the recipient's nick here, not
			// the sender's.
			privateMessagePostTask(msg, time, senderNick, fromRoom);
		} catch (Exception e) {
		}
	}

	private void OONBHAII() {

	}

	/**
	 * Hands Unity a JSON text with type "global", time, jid (the local id), hash, nick (the local
	 * nick with spaces as underscores) and msg.
	 */
	private void globalMessagePostTask(String msgContents, String time,
			String hash) {

		HashMap<String, String> msgMap = new HashMap<String, String>();
		String s = "";
		s += "{ \"type\": \"global\",";
		s += " \"time\":\"" + time + "\",";
		s += "\"jid\":\"" + m_userId + "\",";
		s += " \"hash\":\"" + hash + "\",";
		s += " \"nick\":\"" + Utility.nativeGetUserNick().replace(' ', '_')
				+ "\",";
		s += " \"msg\": \"" + msgContents + "\"}";

		msgMap.put("msg", msgContents);
		msgMap.put("type", "global");
		msgMap.put("time", time);
		msgMap.put("nick", Utility.nativeGetUserNick().replace(' ', '_'));
		msgMap.put("jid", m_userId);
		msgMap.put("hash", hash);
		checkcounter = checkcounter + 1;
		ChatHelper.messageReceivedString(s);

	}

	/**
	 * The regional echo uses the shared builder with type "regional".
	 */
	private void regionalMessagePostTask(String msgContents, String time,
			String hash) {
		roomMessagePostTask(msgContents, time, hash, "regional");
	}

	/**
	 * Carries the same fields as the global echo, but JSONObject serializes them, so quotes in the
	 * text are escaped.
	 */
	private void roomMessagePostTask(String msgContents, String time,
			String hash, String type) {

		HashMap<String, String> msgMap = new HashMap<String, String>();

		msgMap.put("msg", msgContents);
		msgMap.put("type", type);
		msgMap.put("time", time);
		msgMap.put("nick", Utility.nativeGetUserNick().replace(' ', '_'));
		msgMap.put("jid", m_userId);
		msgMap.put("hash", hash);
		ChatHelper.messageReceivedString(new JSONObject(msgMap).toString());

	}

	/**
	 * The echo's jid is the local id, while nick is whatever the caller passed. The hash is always
	 * "0", and private-msg-type names the room the message was typed in.
	 */
	private void privateMessagePostTask(String msgContents, String time,
			String toNick, String fromRoom) {

		HashMap<String, String> msgMap = new HashMap<String, String>();
		msgMap.put("msg", msgContents);
		msgMap.put("type", "private");
		msgMap.put("private-msg-type", fromRoom);
		msgMap.put("time", time);
		msgMap.put("nick", toNick);
		msgMap.put("jid", m_userId);
		msgMap.put("hash", "0");
		ChatHelper.messageReceivedString(new JSONObject(msgMap).toString());
	}

	/**
	 * The notice body is "***nick updated***#" plus params carrying the user id and the old and
	 * new nicks.
	 */
	private void sendNickChangedMessage(String newNick, String oldNick,
			MultiUserChat userRoom, String roomType) {
		sendRoomNotice(userRoom, roomType, CHAT_TYPE_ALERT_MSG, "nick updated",
				KEY_CHAT_ALERT_TYPE, CHAT_ALERT_NICK_CHANGED, KEY_CHAT_USER_ID,
				m_userId, KEY_CHAT_NEW_NICK, newNick, KEY_CHAT_OLD_NICK, oldNick);
	}

	/**
	 * Sends an alert or a notification to the room when connected: the body "***subtype***#",
	 * then params with time, hash, roomType, messageType and the given keys and values.
	 */
	private void sendRoomNotice(MultiUserChat userRoom, String roomType,
			String msgSubType, String subType, String... keysAndValues) {
		// Nothing is sent while disconnected. keysAndValues must alternate key and value; with an
		// odd count the last read overruns the array, the error is logged and nothing is sent. A
		// later key that repeats time, hash, roomType or messageType overwrites it.
		if (m_chatService.getChatConnection().isConnected()) {
			String time = String.valueOf(Utility
					.nativeGetCurrentServerTime());
			String hash = time + (++m_msgCounter) + m_userId;
			JSONObject paramsJson = new JSONObject();
			try {
				paramsJson.put("time", time);
				paramsJson.put("hash", hash);
				paramsJson.put("roomType", roomType);
				paramsJson.put("messageType", msgSubType);
				for (int i = 0; i < keysAndValues.length; i += 2) {
					paramsJson.put(keysAndValues[i], keysAndValues[i + 1]);
				}

				Message newNoticeMsg = userRoom.createMessage();
				newNoticeMsg.setBody("***" + subType + "***#" + paramsJson.toString());
				userRoom.sendMessage(newNoticeMsg);
			} catch (Exception e) {
				LogError(e);
			}
		}
	}

	/**
	 * Only a leading "/" counts, so callers must trim first.
	 */
	private boolean isPrivateMessage(String msg) {
		return msg.startsWith("/");
	}

	/**
	 * Returns the text between the first character and the first space, lower-cased: "/Bob hi"
	 * gives "bob", "/Bob" gives "bob", and "/" gives "".
	 */
	private String extractUserNickOfPrivateMessage(String msg) {

		msg = msg.trim();

		String nick = "";
		if (msg.length() == 1) {
			nick = "";
		} else {
			int spaceIndex = msg.indexOf(" ");
			if (spaceIndex == -1) {
				spaceIndex = msg.length();
			}
			nick = msg.substring(1, spaceIndex).toLowerCase();
		}
		return nick;
	}

	/**
	 * Returns the text after the first space, or null when there is none: "/bob hi" gives "hi".
	 * Callers pass trimmed text, so the index found before trimming still fits the trimmed string.
	 */
	private String extractMessageContentsOfPrivateMessage(String msg) {
		int spaceIndex = msg.indexOf(" ");
		return (spaceIndex == -1) ? null : msg.trim()
				.substring(spaceIndex + 1);
	}

	/**
	 * Null for an unknown nick.
	 */
	private String getUserIdFromNick(String nick) {
		return m_userNickToJIdMapping.get(nick);
	}

	/**
	 * Null for an id never saved.
	 */
	private String getUserOriginalNickFromId(String jid) {
		return m_userJIdToOriginalNickMapping.get(jid);
	}

	/**
	 * Parses every incoming room or private message. The body must end in "#" plus a JSON object
	 * holding at least "time" and "hash"; anything else is dropped. Blocked senders are not forwarded,
	 * but the sender is still recorded through saveUser. Alerts and notifications go to Unity through
	 * their own callbacks, with the message's params.
	 */
	private void proccessMsg(Message receivedMsg, final String msgType) {
		String msgBody = receivedMsg.getBody();
		final String senderId = receivedMsg.getFrom();

		if (msgBody == null || senderId == null) {
			return;
		}

		// The last '#' splits content from params, so '#' inside the text survives: "a#b#{...}"
		// gives the content "a#b".
		int paramsSperatorIndex = msgBody.lastIndexOf("#");
		if (paramsSperatorIndex == -1
				|| paramsSperatorIndex == msgBody.length() - 1) {
			return;
		}

		String paramsStr = msgBody.substring(paramsSperatorIndex + 1);
		try {
			JSONObject params = new JSONObject(paramsStr);
			if (!params.has("time") || !params.has("hash")) {
				return;
			}
			String msgContents = msgBody.substring(0, paramsSperatorIndex);
			String fromRoom = null;
			String alertType = null, oldNick = null, newNick = null, msgSubType = null, revengeResult = null;
			if (params.has("alertType")) {
				alertType = params.getString("alertType");
			}
			if (params.has("oldNick")) {
				oldNick = params.getString("oldNick");
			}
			if (params.has("newNick")) {
				newNick = params.getString("newNick");
			}
			if (params.has("messageType")) {
				msgSubType = params.getString("messageType");
			}

			if (params.has("revengeResult")) {
				revengeResult = params.getString("revengeResult");
			}
			
			String senderNick, senderJId;
			// A private sender is addressed as id@host plus a resource, and the id is the part
			// before '@'. nick and roomType must be present, or getString throws and the message
			// is logged and dropped.
			if (msgType.equals("private")) {
				int attherateIndex = senderId.indexOf("@");
				senderJId = senderId.substring(0, attherateIndex);
				senderNick = params.getString("nick");
				fromRoom = params.getString("roomType");
			} else {
				int slashIndex = senderId.lastIndexOf("/");
				if (slashIndex < 0) {
					return;
				}
				String senderRoomNick = senderId.substring(
						slashIndex + 1, senderId.length());
				int hashIndex = senderRoomNick.lastIndexOf("#");
				if (hashIndex < 0) {
					return;
				}
				senderNick = senderRoomNick.substring(0, hashIndex);
				senderJId = senderRoomNick.substring(hashIndex + 1);
			}

			// A nick-change notice carries the new nick, which replaces the one in the address so
			// the maps store the new name.
			if (newNick != null) {
				senderNick = newNick;
			}

			// saveUser may append a clash suffix, and the suffixed nick is what Unity sees.
			senderNick = saveUser(senderNick, senderJId);
			HashMap<String, String> msgMap = new HashMap<String, String>();
			String t;
			if (senderJId != null && !m_blockedUsers.containsKey(senderJId)) {
				String guildId = null;
				// "alert" matches in any case, while "notification" must match exactly.
				boolean isAlertTypeMessage = (msgSubType != null && msgSubType
						.equalsIgnoreCase("alert"));
				boolean isNotificationMessage = (msgSubType != null && msgSubType
						.equals("notification"));
				boolean isGuildMessage = false;
				// roomType, and so fromRoom, is read only on the private path.
				boolean isPrivateMessage = fromRoom != null;
					 if (!isAlertTypeMessage && !isNotificationMessage) {
						if (isPrivateMessage) {
							msgMap.put("private-msg-type", fromRoom);
							}
						// values sent by the remote peer are quoted so they cannot alter the JSON structure
						t= "{ \"type\": " + JSONObject.quote(msgType) + ",";
						t+= " \"time\":" + JSONObject.quote(params.getString("time")) + ",";
						t+= "\"jid\":" + JSONObject.quote(senderJId) + ",";
						t+= " \"hash\":" + JSONObject.quote(params.getString("hash")) + ",";
						t+= " \"nick\":" + JSONObject.quote(senderNick) + ",";
						t+= " \"msg\": " + JSONObject.quote(msgContents) + "}";
						
						msgMap.put("msg", msgContents);
						msgMap.put("type", msgType);
						msgMap.put("time", params.getString("time"));
						msgMap.put("nick", senderNick);
						msgMap.put("jid", senderJId);
						msgMap.put("hash", params.getString("hash"));
						if (!isGuildMessage) {
							guildId = "";
						}

						msgMap.put("guildId", guildId);
						ChatHelper.messageReceivedString(t);
						checkcounter = checkcounter + 1;
						
					} else {
						// Every params key is copied over the base fields, so a params entry named
						// msg, type, nick or jid replaces them.
						msgMap.put("msg", msgContents);
						msgMap.put("type", msgType);
						msgMap.put("nick", senderNick);
						msgMap.put("jid", senderJId);
						Iterator<String> keys = params.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							msgMap.put(key, params.getString(key));
						}
						if (isAlertTypeMessage) {
							ChatHelper.alertMessageReceived(msgMap);
						} else {
							ChatHelper.notificationMessageReceived(msgMap);
						}
					}
				}
			
		} catch (Exception e) {
			LogError(e);
		}
	}

	/**
	 * Every privacy-list call uses this one list name.
	 */
	private String getPrivateListName() {
		return "blockedUser";
	}

	private PrivacyListManager getPrivacyListManager() {
		return PrivacyListManager.getInstanceFor(m_chatService
				.getChatConnection());
	}

	/**
	 * Returns null when there is no manager, when the server has no such list, or when the request
	 * fails.
	 */
	private PrivacyList getPrivacyList() {
		PrivacyList list = null;
		PrivacyListManager plm = getPrivacyListManager();
		if (plm != null) {
			String listName = getPrivateListName();

			try {
				list = plm.getPrivacyList(listName);
			} catch (Exception e) {
				list = null;
			}
		}
		return list;
	}

	/**
	 * The value has the form nick#id@host, which unblockUser and initPrivacyList parse back. The
	 * item has JID type and order 1, with message filtering on.
	 */
	private PrivacyItem createPrivacyItem(String userId, String nick) {
		String user = nick + "#" + userId + "@" + m_hostName;
		PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, user, true, 1);
		item.setFilterMessage(true);

		return item;
	}

	/**
	 * A single placeholder item, "temp@" plus the host, keeps a list non-empty when no one is
	 * blocked.
	 */
	private ArrayList<PrivacyItem> getDummyPrivacyListItems() {
		String user = "temp@" + m_hostName;
		ArrayList<PrivacyItem> privacyItems = new ArrayList<PrivacyItem>();
		PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid, user, true, 1);
		privacyItems.add(item);

		return privacyItems;
	}

	private void createPrivacyList() {
		PrivacyListManager plm = getPrivacyListManager();
		if (plm != null) {
			String listName = getPrivateListName();
			createPrivacyList(plm, listName);
		}
	}

	/**
	 * Creates the list with the placeholder and makes it active; a failure is only logged.
	 */
	private void createPrivacyList(PrivacyListManager plm, String listName) {
		try {
			ArrayList<PrivacyItem> dummyListItems = getDummyPrivacyListItems();
			plm.createPrivacyList(listName, dummyListItems);
			plm.setActiveListName(listName);
		} catch (Exception e) {
			LogError(e);
		}
	}

	/**
	 * Fills m_blockedUsers from the server list, creating the list first if it is missing. Items
	 * without '#', such as the placeholder, are skipped. Login runs this after clearing the map.
	 */
	private void initPrivacyList() {
		PrivacyList privacyList = getPrivacyList();

		if (privacyList == null) {
			createPrivacyList();
			privacyList = getPrivacyList();
		}
		if (privacyList != null) {
			List<PrivacyItem> privacyItems = privacyList.getItems();

			for (PrivacyItem privacyItem : privacyItems) {
				String value = privacyItem.getValue();
				value = value.substring(0, value.lastIndexOf("@"));
				int separatorIndex = value.lastIndexOf("#");
				if (separatorIndex > -1) {
					String jid = value.substring(separatorIndex + 1,
							value.length());
					String nick = value.substring(0, separatorIndex);
					m_blockedUsers.put(jid, nick);
				}
			}
		}

	}

	protected void LogMessage(String msg) {
		Log.i("BOBChatHandler", msg);
	}

	private void LogError(Throwable tr) {
		Log.e("BOBChatHandler", tr.getMessage(), tr);
	}

	/**
	 * Keeps m_isConnectionOpen in step with the connection and reports changes to Unity.
	 */
	private class BobChatConnectionListner implements ConnectionListener {

		public void connectionClosed() {
			ChatHelper.disconnectedFromChatServer();
			m_isConnectionOpen = false;
		}

		/**
		 * A close on error is handled like a normal close.
		 */
		public void connectionClosedOnError(Exception arg0) {
			ChatHelper.disconnectedFromChatServer();
			m_isConnectionOpen = false;
		}

		public void reconnectingIn(int arg0) {
		}

		public void reconnectionFailed(Exception arg0) {
			m_isConnectionOpen = false;
		}

		/**
		 * The flag is set as soon as the reconnect succeeds; rooms are not rejoined here.
		 */
		public void reconnectionSuccessful() {
			ChatHelper.connectedToChatServer();
			m_isConnectionOpen = true;
		}

		public void authenticated(XMPPConnection arg0) {
			ChatHelper.Loggedin();
			m_isConnectionOpen = true;
		}

		/**
		 * Connecting alone reports to Unity without setting the flag; the flag waits for
		 * authentication or a room join.
		 */
		public void connected(XMPPConnection arg0) {
			ChatHelper.connectedToChatServer();
		}
	}

	/**
	 * Tags each message as "global" for proccessMsg. The same class serves the "-join" companion,
	 * so its messages are tagged "global" too.
	 */
	private class GlobalMessagesListner implements PacketListener {
		public void processPacket(Packet packet) {
			Message receivedMsg = (Message) packet;
			proccessMsg(receivedMsg, "global");
		}
	}

	/**
	 * Tags each message as "regional", for the regional room and its "-join" companion alike.
	 */
	private class RegionalMessagesListner implements PacketListener {

		public void processPacket(Packet packet) {
			Message receivedMsg = (Message) packet;
			proccessMsg(receivedMsg, "regional");
		}

	}

	private class TradeMessagesListner implements PacketListener {

		public void processPacket(Packet packet) {
			Message receivedMsg = (Message) packet;
			proccessMsg(receivedMsg, "trade");
		}

	}

	private class GuildMessagesListner implements PacketListener {
		public void processPacket(Packet packet)
				throws SmackException.NotConnectedException {
			
			Message msg = (Message) packet;
			proccessMsg(msg, "guild");
		}

	}

	/**
	 * Any guild-room presence, such as a join, a leave or a status change, only triggers a refresh
	 * callback.
	 */
	private class GuildParticipantListener implements PacketListener {

		public void processPacket(Packet arg0) throws SmackException.NotConnectedException {
			ChatHelper.guildUpdateNotication();
		}

	}

	/**
	 * Only a kick is acted on; the other role and affiliation changes, and bans, are ignored.
	 */
	private class GuildUserStateListener implements UserStatusListener {

		public void voiceRevoked() {
		}

		public void voiceGranted() {
		}

		public void ownershipRevoked() {
		}

		public void ownershipGranted() {
		}

		public void moderatorRevoked() {
		}

		public void moderatorGranted() {
		}

		public void membershipRevoked() {
		}

		public void membershipGranted() {
		}

		/**
		 * Drops the guild room, then reports the kick.
		 */
		public void kicked(String actor, String reason) {
			clearGuildRoom();
			ChatHelper.guildKickedNotification();
		}

		public void banned(String actor, String reason) {
		}

		public void adminRevoked() {
		}

		public void adminGranted() {
		}
	}

	/**
	 * Receives the chat-type messages passed by the connection-wide filter set up in login.
	 */
	private class PrivateMessageListner implements PacketListener {
		public void processPacket(Packet packet) throws SmackException.NotConnectedException {
			Message msg = (Message) packet;
			proccessMsg(msg, "private");
		}
	}
}
