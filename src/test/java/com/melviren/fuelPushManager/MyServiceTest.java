/*
 * Tests the fuel push service by storing its timers in the "TimeToNotify" preferences, starting
 * it, and advancing the main looper clock one second per step. It checks the notifications posted,
 * the "showPush" log lines, the stored countdowns, and whether the service stopped itself,
 * including after the static StopService flag is set.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.tgb.navy.battleship.attack3d.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	private final Context m_app = RuntimeEnvironment.getApplication();
	private final SharedPreferences m_timers = m_app.getSharedPreferences("TimeToNotify", 0);

	/**
	 * The timers are committed before the service is built so that its create and start steps find
	 * them. Every timer other than energy and reminder gets the same value.
	 */
	private ServiceController<MyService> start(int energyMillis, int reminderSeconds, int others) {
		m_timers.edit().putInt("TimeInMilis", energyMillis).putInt("ReminderCallDuration", reminderSeconds)
				.putInt("healthTimer", others).putInt("dailyLeaderBoardTimer", others)
				.putInt("weaklyLeaderBoardTimer", others).putInt("MonthlyLeaderBoardTimer", others).commit();
		return Robolectric.buildService(MyService.class).create().startCommand(0, 1);
	}

	/**
	 * One idleFor per second lets once-per-second work run at each step, instead of one jump over
	 * the whole span.
	 */
	private static void tick(int seconds) {
		for (int i = 0; i < seconds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void postsBothNotificationsOnceThenStops() {
		// With 2 s energy, a 3 s reminder and 2 s for the others, the service is still running
		// after 4 s and has stopped by 6 s.
		ServiceController<MyService> service = start(2000, 3, 2);
		tick(4);
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		tick(2);
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The energy notification uses id 1 and the reminder id 2, and each one is logged once
		// under "showPush".
		Notification energy = notifications.getNotification(1);
		assertEquals("Energy is Full", energy.tickerText);
		assertEquals(R.drawable.app_icon, energy.icon);
		assertEquals("Come Back!", notifications.getNotification(2).tickerText);
		assertEquals(2, ShadowLog.getLogsForTag("showPush").size());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void stopServiceZeroesTheTimers() {
		// With 60 s timers, 2 s of ticks must bring the stored reminder from 60 to 58, so the
		// service counts it down in preferences once per second.
		ServiceController<MyService> service = start(60000, 60, 60);
		tick(2);
		assertEquals(58, m_timers.getInt("ReminderCallDuration", 0));
		// Setting the static flag must zero every stored timer within one tick and stop the
		// service.
		MyService.StopService = true;
		tick(1);
		for (String timer : m_timers.getAll().keySet()) {
			assertEquals(timer, 0, m_timers.getInt(timer, -1));
		}
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
