/*
 * Follows a one-time alarm from notify through its firing to the posted notification and the
 * banner, and the scheduler's repeating alarm through the templates it forwards to
 * NotificationHandler. Setup schedules notification 7 from the game's activity, then puts the
 * process in the background and clears the activities started so far, so the checks see only what
 * the alarm path starts. Each firing sends the alarm's PendingIntent and then idles the main
 * looper, so every receiver reached runs, along with the broadcasts it sends in turn.
 */
package com.jalnodex.floatnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnodex.floatnotification.model.FloatNotification;
import com.jalnodex.floatnotification.receivers.NotificationCloseReceiver;
import com.jalnodex.floatnotification.receivers.NotificationHandler;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/** What happens when the alarms fire: the scheduler's turn, the posted notification, closing it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFlowTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
	private ShadowAlarmManager alarms;
	private SharedPreferences prefs;

	@Before
	public void scheduleFromTheGameThenLeaveIt() throws Exception {
		Robolectric.setupActivity(UnityPlayerActivity.class);
		alarms = shadowOf(app.getSystemService(AlarmManager.class));
		prefs = app.getSharedPreferences(FloatNotificationManager.PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
		FloatNotificationManager.notify("news", "Energy is full", "Come back", "Your energy is full", "Play",
				"ic_stat_name", "ic_stat_name", "24.12.2030 18:30:00", 7);
		Background.enter(app);
		shadowOf(app).clearNextStartedActivities();
	}

	/**
	 * Without idling, the broadcast the alarm sends would still be queued and nothing would be
	 * posted yet.
	 */
	private void fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		shadowOf(app.getMainLooper()).idle();
	}

	@Test
	public void withOverlaysTheAlarmPostsTheNotificationStartsTheBannerAndDropsTheEntry() {
		// The overlay permission picks the path: with it the banner is started directly and the
		// notification gets no full-screen intent; the next test covers the other branch.
		ShadowSettings.setCanDrawOverlays(true);
		fire(alarms.peekNextScheduledAlarm());

		Notification posted = shadowOf(notificationManager).getNotification(7);
		assertEquals("Energy is full", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TEXT));
		// Both the collapsed and the expanded custom layouts are set on the notification.
		assertNotNull(posted.contentView);
		assertNotNull(posted.bigContentView);
		assertNull(posted.fullScreenIntent);
		Intent banner = shadowOf(app).getNextStartedActivity();
		assertEquals(FloatNotificationActivity.class.getName(), banner.getComponent().getClassName());
		FloatNotification shown = banner.getParcelableExtra(FloatNotificationActivity.EXTRA_NOTIFICATION);
		assertEquals("Your energy is full", shown.getBody());
		// Once fired, entry 7 leaves the store; the null default means the key must still hold an
		// empty set.
		assertTrue(prefs.getStringSet("alarms", null).isEmpty());
	}

	@Test
	public void withoutOverlaysTheBannerIsAFullScreenIntent() {
		// Without overlays the banner goes into the full-screen intent in the call category, and
		// no activity is started directly.
		ShadowSettings.setCanDrawOverlays(false);
		fire(alarms.peekNextScheduledAlarm());

		Notification posted = shadowOf(notificationManager).getNotification(7);
		Intent fullScreen = shadowOf(posted.fullScreenIntent).getSavedIntent();
		assertEquals(FloatNotificationActivity.class.getName(), fullScreen.getComponent().getClassName());
		assertEquals(Notification.CATEGORY_CALL, posted.category);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aPostedNotificationStaysUntilTheCloseReceiverGetsItsId() {
		// The overlay setting does not matter here; only whether notification 7 stays posted is
		// checked.
		fire(alarms.peekNextScheduledAlarm());

		// Id 8 matches no posted notification, so notification 7 must stay.
		app.sendBroadcast(new Intent(app, NotificationCloseReceiver.class)
				.putExtra(NotificationCloseReceiver.EXTRA_NOTIFICATION_ID, 8));
		shadowOf(app.getMainLooper()).idle();
		assertNotNull(shadowOf(notificationManager).getNotification(7));

		app.sendBroadcast(new Intent(app, NotificationCloseReceiver.class)
				.putExtra(NotificationCloseReceiver.EXTRA_NOTIFICATION_ID, 7));
		shadowOf(app.getMainLooper()).idle();
		assertNull(shadowOf(notificationManager).getNotification(7));
	}

	@Test
	public void eachSchedulerAlarmForwardsTheNextTemplateAndReArms() {
		FloatNotificationManager.addSchedulerNotification("news", "Daily bonus", "S", "Take it", "Open", "ic_stat_name", "ic_stat_name", 21);
		FloatNotificationManager.addSchedulerNotification("news", "New level", "S", "Try it", "Open", "ic_stat_name", "ic_stat_name", 22);
		// Two templates with ids 21 and 22 and a one-hour interval; each scheduler firing forwards
		// one template.
		FloatNotificationManager.setSchedulerNotificationsInterval(1);

		// Three turns over two templates: the first forwards one, the second the other, the third
		// the first again, so forwarded[0] equals forwarded[2] and differs from forwarded[1]. Each
		// turn must arm the scheduler again, or the next peek finds no alarm.
		for (int turn = 0; turn < 3; turn++) {
			fire(alarms.peekNextScheduledAlarm());
			assertNotNull("the scheduler is armed again", alarms.peekNextScheduledAlarm());
		}
		List<String> forwarded = new ArrayList<>();
		// getBroadcastIntents lists every broadcast sent, so only those aimed at
		// NotificationHandler are counted.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getComponent().getClassName().equals(NotificationHandler.class.getName())) {
				assertEquals(NotificationHandler.ACTION, sent.getAction());
				FloatNotification template = sent.getParcelableExtra(NotificationHandler.EXTRA_NOTIFICATION);
				forwarded.add(template.getTitle());
			}
		}
		// Three forwards, yet only two active notifications are expected, since the third reuses
		// the first template's id and a notification posted with an id already in use replaces the
		// earlier one.
		assertEquals(3, forwarded.size());
		assertNotEquals(forwarded.get(0), forwarded.get(1));
		assertEquals(forwarded.get(0), forwarded.get(2));
		// Each scheduler turn stores the time of the last alarm.
		assertTrue(prefs.getLong(FloatNotificationManager.PREFS_KEY_SCHEDULER_NOTIFICATIONS_LAST_ALARM, 0) > 0);
		// The forwarded templates are posted as notifications too.
		assertEquals(2, shadowOf(notificationManager).getActiveNotifications().length);
	}
}
