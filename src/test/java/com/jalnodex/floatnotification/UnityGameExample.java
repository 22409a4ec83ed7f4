/*
 * The start: plays a Unity game's part under Robolectric, which plays the device. It starts the
 * game's activity, points the stats reports at the push stats stand-in on this machine, calls
 * FloatNotificationManager as a game's script would, and prints what was stored, the alarms that
 * were set and what the stats server received. Its name keeps it out of the default test run:
 *   mvn -B test -Dtest=UnityGameExample
 */
package com.jalnodex.floatnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.jalnodex.floatnotification.data.RemoteService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pushstats.PushStatsServer;

@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	@Test
	public void run() throws Exception {
		PushStatsServer server = new PushStatsServer(0);
		System.setProperty(RemoteService.PROPERTY_BASE_URL, server.getUrl());
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		Robolectric.setupActivity(UnityPlayerActivity.class);

		// The game's script.
		FloatNotificationManager.createNotificationChannel("game", "Game", "Game events",
				NotificationManager.IMPORTANCE_HIGH, true, new long[]{0, 200, 100, 200});
		FloatNotificationManager.setAppLabel("Space Race");
		FloatNotificationManager.notify("game", "Energy is full", "Come back", "Your energy is full, come back and race!",
				"Race", "ic_stat_name", "ic_stat_name", "24.12.2030 18:30:00", 1);
		FloatNotificationManager.notify("game", "Daily chest", "It is ready", "Your daily chest is ready to open.",
				"Open", "no_such_icon", "ic_stat_name", "25.12.2030 09:00:00", 2);
		FloatNotificationManager.addSchedulerNotification("game", "Miss you", "Come race", "The track misses you.",
				"Race", "ic_stat_name", "ic_stat_name", 10);
		FloatNotificationManager.addSchedulerNotification("game", "New car", "Try it", "A new car waits in the garage.",
				"Drive", "ic_stat_name", "ic_stat_name", 11);
		FloatNotificationManager.setSchedulerNotificationsInterval(6);

		System.out.println("Stored in \"alarms\":");
		for (Map.Entry<String, ?> entry : app.getSharedPreferences(FloatNotificationManager.PREFS_NAME_ALARMS,
				Context.MODE_PRIVATE).getAll().entrySet()) {
			System.out.println("  " + entry.getKey() + " = " + entry.getValue());
		}
		System.out.println("Alarms set:");
		for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			Intent target = shadowOf(alarm.operation).getSavedIntent();
			System.out.println("  " + new Date(alarm.triggerAtTime) + " -> " + target.getComponent().getShortClassName());
		}
		System.out.println("Stats server received: " + server.received.poll(10, TimeUnit.SECONDS));
		server.stop();
	}
}
