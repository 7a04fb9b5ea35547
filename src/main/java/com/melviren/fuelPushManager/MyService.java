/*
 * Background service that counts down six timers stored in the "TimeToNotify" shared preferences
 * and shows a notification when the energy or reminder timer expires. onCreate posts mUpdateTime
 * on a Handler; each run calls updateTime, which loads the timers on its first pass, lowers them
 * by one step, writes them back and reposts itself a second later. Setting the static StopService
 * makes the next tick zero every stored timer and stop the service. The loop also ends by itself
 * once every timer is past its expiry window. showPush builds a notification that launches the app
 * named by PackageName.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	/**
	 * Package whose icon and launch intent the notifications use.
	 */
	public final String PackageName = "com.tgb.navy.battleship.attack3d";
	/**
	 * The energy timer counts milliseconds; the other five drop by one per one-second tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	/**
	 * Public statics that anything in the process can read or set: isServiceActive marks that the
	 * timers were loaded, and StopService asks the next tick to reset and stop.
	 */
	public static boolean isServiceActive = false;
	public static boolean StopService = false;
	public static String ReminderText;
	public static String EnergyText;
	private final Handler mHandler = new Handler();
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Statics outlive a service instance, so they are reset here to make the first tick reload
		// the timers from preferences.
		isServiceActive = false;
		StopService = false;
		// Drops any pending tick before posting the first, so only one countdown loop runs.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After a kill the system recreates the service, and onCreate then resumes the countdown
		// from the stored values.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}

	Runnable mUpdateTime = new Runnable() {
		public void run() {

			// Any exception stops the service, and the loop ends because the repost at the end of
			// updateTime is never reached.
			try {
				updateTime();
			} catch (Exception e) {
				Log.e("", " updateTime failed", e);
				stopSelf();
			}

		}
	};

	// Called once a second: counts down the stored timers and shows due notifications.
	void updateTime() {
		Log.e("", " timer started ");
		// Zeroes all six stored timers, clears isServiceActive and stops without reposting;
		// StopService stays true until the next onCreate.
		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");

			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();

			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();

			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();

			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();

			isServiceActive = false;
			stopSelf();

		} else {
			// First tick after creation: loads all six timers, and missing keys default to 0.
			if (!isServiceActive) {
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences(
						"TimeToNotify", MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);
				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);

				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;

				healthTimeLeft = settings.getInt("healthTimer", 0);

				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);

			}
			// Each value is committed every tick, so a recreated service resumes from the last
			// second counted.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", "" + energyPushTimeLeft);

			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", "" + reminderTimeLeft);

			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();

			healthTimeLeft = healthTimeLeft - 1;
			Log.e("", "" + healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("", "" + dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();

			weaklyTimeLeft = weaklyTimeLeft - 1;
			Log.e("", "" + weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();

			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("", "" + monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// Fires on exactly one tick. For example, stored 3000 goes 2000, 1000, 0, -1000 and
			// fires at -1000, while stored 2500 fires at -500. A value already below -1000 at load
			// never fires.
			if ((energyPushTimeLeft < 0) && (energyPushTimeLeft >= -1000)) {
				showPush("Energy is Full",
						"Your Energy is now Full!!\nCome back and Kill some Enemies",
						1);
			}
			// Fires only when the count reaches -1; for example, stored 2 goes 1, 0, -1 and fires
			// on the third tick.
			if ((reminderTimeLeft < 0) && (reminderTimeLeft >= -1)) {
				showPush("Come Back!",
						"Come Back! You are being missed.\nEnemies are getting stronger.",
						2);
			}

			// Stops only when every timer is past its window, so each notice gets its firing tick
			// first. For example, energy must fall below -1000 and the counters below -1. The
			// health and leaderboard counters only delay stopping.
			if ((monthlyTimeLeft < -1) && (weaklyTimeLeft < -1)
					&& (dailyTimeLeft < -1) && (healthTimeLeft < -1)
					&& (reminderTimeLeft < -1) && (energyPushTimeLeft < -1000)) {
				Log.e("", " Stopping Service ");

				stopSelf();
				return;
			} else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}

		}

	}

	/**
	 * id is both the notification id and the PendingIntent request code, so the energy (1) and
	 * reminder (2) notices each replace only their own earlier copy.
	 */
	void showPush(CharSequence Title, CharSequence disc, int id) {

		Log.e("showPush", Title.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Resources res = getResources();

		int icon;

		// Prefers the installed app's icon; otherwise looks up a drawable named app_icon under
		// that package name.
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(
					PackageName, 0);
			icon = ai.icon;
		} catch (PackageManager.NameNotFoundException e) {
			icon = res.getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}
		Notification notification = new Notification(icon, Title,
				System.currentTimeMillis());
		Intent notificationIntent = getPackageManager()
				.getLaunchIntentForPackage(PackageName);
		PendingIntent contentIntent = PendingIntent.getActivity(this, id,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		notification.setLatestEventInfo(this, Title, disc, contentIntent);
		// Tapping opens the app's launch activity and removes the notice; sound and vibration use
		// the system defaults.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		if (mNotificationManager != null) {
			mNotificationManager.notify(id, notification);
		}

	}

	/**
	 * Removes pending mUpdateTime ticks; any exception is ignored.
	 */
	public void stopTimer() {
		try {

			mHandler.removeCallbacks(mUpdateTime);

		} catch (Exception e) {
		}
	}

}
