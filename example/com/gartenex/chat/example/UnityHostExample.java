/*
 * Drives the chat plug-in and the fuel push service under Robolectric the way the game host would,
 * then prints what each produced. The chat half registers a ChatService binder for bindService,
 * binds, signs up or else signs in, joins a room, sends one message and disconnects, with the main
 * looper pumped between steps so posted callbacks run. It then prints every line logged under the
 * tag "Unity". The fuel half stores the timers in the "TimeToNotify" preferences before the
 * service is built, advances the looper clock one second at a time, and prints the notifications
 * posted and whether the service stopped itself.
 */
package com.gartenex.chat.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.gartenex.chat.lib.ChatHelper;
import com.gartenex.chat.lib.ChatService;
import com.melviren.fuelPushManager.MyService;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: does Unity's part, and the game's, under Robolectric, and prints what reaches Unity.
 * Run with the chat server up: mvn -B test -Dtest=UnityHostExample [-Dchat.user=... -Dchat.password=...
 * -Dchat.room=... -Dchat.text=... -Dfuel.energyMillis=... -Dfuel.reminderSeconds=...]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// Each chat setting comes from a system property, falling back to the default shown.
		String user = System.getProperty("chat.user", "unityplayer");
		String password = System.getProperty("chat.password", "secret");

		// Unity's part: the game's Activity, and the ChatService binder that Android hands to bindService.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		// The binder registered here is what the later bindService call for ChatService's
		// component receives, so this must come before bindChatService.
		ChatService chatService = Robolectric.setupService(ChatService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, ChatService.class), chatService.onBind(null));

		ChatHelper.bindChatService();
		// Lets the bind callbacks that were posted to the main looper run before any chat call
		// depends on the binding.
		runLooper(1);
		ChatHelper.createNewUser(user, password, "localhost", "localhost", "");
		runLooper(3);
		// Covers the case where sign-up left no connection, for example on a rerun with the same
		// user, since a repeated sign-up fails; it then logs in with the same credentials.
		if (!ChatHelper.isConnected()) {
			ChatHelper.disconnect();
			ChatHelper.connect(user, password, "localhost", "localhost", "");
			runLooper(3);
		}
		ChatHelper.joinRoomWithName(System.getProperty("chat.room", "global"));
		ChatHelper.sendGlobalMessage(System.getProperty("chat.text", "Hello from Unity"), false);
		runLooper(3);
		ChatHelper.disconnect();
		// Each UnitySendMessage call is logged under "Unity" as "object/method: text", so this
		// replays everything the plug-in sent to the game, in order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("to Unity: " + item.msg);
		}

		// The game's part for the fuel push service: the timers first, then the service.
		int energyMillis = Integer.getInteger("fuel.energyMillis", 2000);
		int reminderSeconds = Integer.getInteger("fuel.reminderSeconds", 3);
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the values are stored before the
		// service's create step below runs.
		app.getSharedPreferences("TimeToNotify", 0).edit().putInt("TimeInMilis", energyMillis)
				.putInt("ReminderCallDuration", reminderSeconds).putInt("healthTimer", 1)
				.putInt("dailyLeaderBoardTimer", 1).putInt("weaklyLeaderBoardTimer", 1)
				.putInt("MonthlyLeaderBoardTimer", 1).commit();
		// Runs onCreate, then onStartCommand with flags 0 and start id 1.
		ServiceController<MyService> fuel = Robolectric.buildService(MyService.class).create()
				.startCommand(0, 1);
		// Runs for the longer of the two timers plus a 3 s margin; with the defaults that is
		// max(2000/1000, 3) + 3 = 6 one-second steps, and the integer division drops part seconds
		// (2500 ms counts as 2).
		for (int second = 0; second < Math.max(energyMillis / 1000, reminderSeconds) + 3; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("notification: " + notification.tickerText);
		}
		// isStoppedBySelf is true only if the service called stopSelf.
		System.out.println("fuel push service stopped itself: " + shadowOf(fuel.get()).isStoppedBySelf());
	}

	/**
	 * Each of the seconds*10 passes runs the due main-looper tasks and then sleeps 100 ms of real
	 * time, so network threads can make progress; runLooper(3) is 30 passes, about 3 s.
	 */
	private static void runLooper(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
