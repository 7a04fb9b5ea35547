package com.gartenex.chat.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part for the chat tests: the game's Activity, the ChatService binder that Android hands
 * to bindService, and other players as plain Smack connections to the chat server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {

	static final String HOST = "localhost";
	static final String PW = "secret";

	final List<XMPPTCPConnection> m_others = new ArrayList<XMPPTCPConnection>();
	ChatService m_service;
	String m_user;

	@Before
	public void setUpUnity() throws Exception {
		Field instance = ChatHandler.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		m_service = Robolectric.setupService(ChatService.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ChatService.class), m_service.onBind(null));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		m_user = fresh("p");
	}

	@After
	public void tearDown() throws Exception {
		ChatHelper.disconnect();
		for (XMPPTCPConnection other : m_others) {
			other.disconnect();
		}
	}

	static String fresh(String base) {
		return base + Long.toString(System.nanoTime(), 36);
	}

	void bind() {
		ChatHelper.bindChatService();
		assertTrue(await("ChatServiceBindCallback"));
	}

	/** Binds, signs up m_user and waits until it is signed in. */
	void signIn() {
		bind();
		ChatHelper.createNewUser(m_user, PW, HOST, HOST, "");
		assertTrue(await("User created"));
	}

	/** Signs in and joins the global room; the other players join it too. */
	MultiUserChat joinGlobal(String room) throws Exception {
		signIn();
		ChatHelper.joinRoomWithName(room);
		return join(player(), room, "Bob");
	}

	/** The first message that reached Unity with the text in it, or null. */
	static String unity(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").toArray(new ShadowLog.LogItem[0])) {
			if (item.msg.contains(text)) {
				return item.msg;
			}
		}
		return null;
	}

	static String awaitLine(String text) {
		waitFor(() -> unity(text) != null, 15000);
		return unity(text);
	}

	static boolean await(String text) {
		return awaitLine(text) != null;
	}

	static boolean absent(String text) {
		return !waitFor(() -> unity(text) != null, 3000);
	}

	/** Keeps AsyncTask's serial executor busy until released, as a slow earlier task would. */
	static CountDownLatch holdBackground() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.execute(() -> {
			try {
				hold.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		return hold;
	}

	/** The presences that the connection sends from now on, recorded on the sending thread. */
	static List<Packet> presencesSent(XMPPTCPConnection connection) {
		List<Packet> sent = new CopyOnWriteArrayList<Packet>();
		connection.addPacketInterceptor(sent::add, new PacketTypeFilter(Presence.class));
		return sent;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Another player's device: a new account, signed in. */
	XMPPTCPConnection player() throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(HOST, 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPTCPConnection other = new XMPPTCPConnection(config);
		other.connect();
		String name = fresh("o");
		AccountManager.getInstance(other).createAccount(name, PW);
		other.login(name, PW);
		m_others.add(other);
		return other;
	}

	static String id(XMPPTCPConnection player) {
		return player.getUser().substring(0, player.getUser().indexOf('@'));
	}

	static MultiUserChat join(XMPPTCPConnection player, String room, String nick) throws Exception {
		MultiUserChat chat = new MultiUserChat(player, room + "@conference." + HOST);
		chat.join(nick + "#" + id(player));
		return chat;
	}

	/** A room message in the game's form: the text, '#', then the params. */
	static void say(MultiUserChat room, String text, String extraParams) throws Exception {
		room.sendMessage(text + "#{\"time\":\"1\",\"hash\":\"h" + fresh("") + "\"" + extraParams + "}");
	}

	static JSONObject params(Message msg) throws Exception {
		return new JSONObject(msg.getBody().substring(msg.getBody().lastIndexOf('#') + 1));
	}

	/** Whether the player with this id comes to be in the room. */
	static boolean present(MultiUserChat room, String userId) {
		return waitFor(() -> room.getOccupants().contains(room.getRoom() + "/" + userId + "#" + userId), 10000);
	}

	static PacketCollector chats(XMPPTCPConnection player) {
		return player.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
	}

	/** The next room message whose body starts with the text, or null. */
	static Message next(MultiUserChat room, String start) {
		for (Message msg; (msg = room.nextMessage(5000)) != null;) {
			if (msg.getBody() != null && msg.getBody().startsWith(start)) {
				return msg;
			}
		}
		return null;
	}
}
