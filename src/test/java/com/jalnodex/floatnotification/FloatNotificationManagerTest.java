/*
 * Checks FloatNotificationManager's static API against Robolectric's shadows: channel creation,
 * the one-time alarms that notify sets, their removal, the scheduler's templates and interval, and
 * the re-arming done after boot. UnityPlayerActivity is started before each test, as the game
 * would be running when its script calls the manager. Stored state is read back from the alarms
 * preferences file, whose entries are FloatNotification JSON strings parsed through
 * fromJSONObject, and armed alarms are read from the shadow AlarmManager, whose saved intents show
 * where each alarm leads.
 */
package com.jalnodex.floatnotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnodex.floatnotification.model.FloatNotification;
import com.jalnodex.floatnotification.receivers.NotificationHandler;
import com.jalnodex.floatnotification.receivers.SchedulerAlarmReceiver;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FloatNotificationManagerTest {
	/** The key of the one-time alarms inside the "alarms" preferences file. */
	private static final String STORED_ALARMS = "alarms";
	/**
	 * The moment christmasEvening() builds, written in the day.month.year hour:minute:second form
	 * that notify accepts; both stand for local time in the default time zone, so they agree on
	 * any machine.
	 */
	private static final String CHRISTMAS_EVENING = "24.12.2030 18:30:00";

	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
	private SharedPreferences prefs;

	@Before
	public void startGame() {
		Robolectric.setupActivity(UnityPlayerActivity.class);
		prefs = app.getSharedPreferences(FloatNotificationManager.PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
	}

	private static long christmasEvening() {
		// Calendar months are zero-based, hence the named constant; the time is read in the
		// default time zone.
		return new GregorianCalendar(2030, Calendar.DECEMBER, 24, 18, 30, 0).getTimeInMillis();
	}

	/**
	 * Each entry is one JSON object string; a set keeps no order, so only tests that check a
	 * single entry may read it by index.
	 */
	private static List<FloatNotification> parse(Set<String> entries) throws Exception {
		List<FloatNotification> parsed = new ArrayList<>();
		for (String entry : entries) parsed.add(FloatNotification.fromJSONObject(new JSONObject(entry)));
		return parsed;
	}

	private List<FloatNotification> storedAlarms() throws Exception {
		// The empty default lets a missing key read as no stored alarms instead of null.
		return parse(prefs.getStringSet(STORED_ALARMS, Collections.emptySet()));
	}

	/**
	 * The alarm holds a PendingIntent; its shadow gives back the intent it was made from.
	 */
	private static Intent target(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void createsTheChannelOnTheGamesActivity() {
		long[] pattern = {0, 250, 250, 250};
		FloatNotificationManager.createNotificationChannel("news", "News", "Game news",
				NotificationManager.IMPORTANCE_HIGH, true, pattern);

		NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("news");
		assertEquals("News", channel.getName());
		assertEquals("Game news", channel.getDescription());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertTrue(channel.shouldVibrate());
		assertArrayEquals(pattern, channel.getVibrationPattern());
	}

	@Test
	public void notifyStoresTheEntryAndArmsAnExactAlarmAtTheParsedTime() throws Exception {
		// notify returns the id it was given, 7 here, and the unknown icon name "no_such_icon"
		// must not make it fail.
		assertEquals(7, FloatNotificationManager.notify("news", "Energy is full", "Come back", "Your energy is full",
				"Play", "no_such_icon", "ic_stat_name", CHRISTMAS_EVENING, 7));

		// The alarm must be an exact RTC_WAKEUP alarm at the parsed time, so it fires even with
		// the device asleep.
		ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(christmasEvening(), alarm.triggerAtTime);
		Intent fired = target(alarm);
		assertEquals(NotificationHandler.class.getName(), fired.getComponent().getClassName());
		assertEquals(NotificationHandler.ACTION, fired.getAction());
		// The whole notification rides on the alarm's intent, so the handler needs nothing from
		// storage to post it.
		FloatNotification carried = fired.getParcelableExtra(NotificationHandler.EXTRA_NOTIFICATION);
		assertEquals("Your energy is full", carried.getBody());
		// An unknown icon name falls back to the bundled icon.
		assertEquals(R.drawable.ic_stat_name, carried.getIconRes());

		FloatNotification stored = storedAlarms().get(0);
		assertEquals(7, stored.getNotificationId());
		assertEquals("Come back", stored.getShortBody());
		assertEquals(christmasEvening(), stored.getAlarmTime());
	}

	@Test
	public void aMalformedDateThrowsAndSchedulesNothing() {
		// The year-month-day form does not match, so notify throws ParseException; the two checks
		// after it show that the throw comes before anything is stored or armed.
		assertThrows(ParseException.class, () -> FloatNotificationManager.notify("news", "T", "S", "B", "Play",
				"ic_stat_name", "ic_stat_name", "2030-12-24 18:30", 7));
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
		assertTrue(prefs.getStringSet(STORED_ALARMS, Collections.emptySet()).isEmpty());
	}

	@Test
	public void removeNotificationCancelsTheAlarmAndDeletesEveryEntryWithTheId() throws Exception {
		// The two entries with id 7 differ in title, so the string set keeps both; removal must
		// delete both and leave id 8 alone.
		FloatNotificationManager.notify("news", "First", "S", "B", "Play", "ic_stat_name", "ic_stat_name", CHRISTMAS_EVENING, 7);
		FloatNotificationManager.notify("news", "Second", "S", "B", "Play", "ic_stat_name", "ic_stat_name", CHRISTMAS_EVENING, 7);
		FloatNotificationManager.notify("news", "Other", "S", "B", "Play", "ic_stat_name", "ic_stat_name", CHRISTMAS_EVENING, 8);
		assertEquals(3, storedAlarms().size());

		FloatNotificationManager.removeNotification(7);

		List<FloatNotification> left = storedAlarms();
		assertEquals(1, left.size());
		assertEquals("Other", left.get(0).getTitle());
		List<ScheduledAlarm> armed = shadowOf(alarmManager).getScheduledAlarms();
		// Only the alarm for id 8 may stay armed; the one for id 7 is cancelled.
		assertEquals(1, armed.size());
		FloatNotification carried = target(armed.get(0)).getParcelableExtra(NotificationHandler.EXTRA_NOTIFICATION);
		assertEquals(8, carried.getNotificationId());
	}

	@Test
	public void schedulerTemplatesAreAddedAndCleared() throws Exception {
		// Templates carry no alarm time, and "none" is no drawable name, so the big icon falls
		// back to ic_stat_name; adding them arms nothing.
		FloatNotificationManager.addSchedulerNotification("news", "Daily bonus", "S", "Take it", "Open", "ic_stat_name", "none", 21);
		FloatNotificationManager.addSchedulerNotification("news", "New level", "S", "Try it", "Open", "ic_stat_name", "none", 22);

		List<FloatNotification> templates = parse(prefs.getStringSet(FloatNotificationManager.PREFS_KEY_SCHEDULER_NOTIFICATIONS, null));
		assertEquals(2, templates.size());
		for (FloatNotification template : templates) {
			assertEquals(0, template.getAlarmTime());
			assertEquals(R.drawable.ic_stat_name, template.getBigIconRes());
		}
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

		FloatNotificationManager.clearSchedulerNotifications();
		// The default here is null, so this passes only if clearing leaves an empty set under the
		// key; a removed key would make isEmpty throw.
		assertTrue(prefs.getStringSet(FloatNotificationManager.PREFS_KEY_SCHEDULER_NOTIFICATIONS, null).isEmpty());
	}

	@Test
	public void theIntervalIsStoredAndReArmsTheScheduler() {
		// before and after bracket the call, so the trigger time, taken from the clock inside it,
		// must lie in that window shifted by the interval.
		long before = System.currentTimeMillis();
		FloatNotificationManager.setSchedulerNotificationsInterval(5);
		long after = System.currentTimeMillis();

		assertEquals(5, prefs.getInt(FloatNotificationManager.PREFS_KEY_SCHEDULER_NOTIFICATIONS_INTERVAL, 0));
		List<ScheduledAlarm> armed = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, armed.size());
		assertEquals(SchedulerAlarmReceiver.class.getName(), target(armed.get(0)).getComponent().getClassName());
		// The interval is in hours: 5 gives 18,000,000 ms.
		long fiveHours = TimeUnit.HOURS.toMillis(5);
		assertTrue(armed.get(0).triggerAtTime >= before + fiveHours && armed.get(0).triggerAtTime <= after + fiveHours);
	}

	@Test
	public void afterBootFutureAlarmsAndTheSchedulerAreArmedAgainAndFiredOnesDropped() throws Exception {
		// One hour in the past, so this alarm counts as already fired.
		long fired = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
		Set<String> stored = new HashSet<>();
		for (int id = 1; id <= 3; id++) {
			FloatNotification alarm = new FloatNotification();
			alarm.setNotificationId(id);
			alarm.setChannelId("news");
			alarm.setTitle("Title " + id);
			alarm.setBody("Body");
			alarm.setActionText("Play");
			// Ids 1 and 2 get distinct future times, one and two milliseconds after the evening,
			// so the set of trigger times tells them apart; id 3 gets the past time.
			alarm.setAlarmTime(id == 3 ? fired : christmasEvening() + id);
			stored.add(alarm.toJSONObject().toString());
		}
		prefs.edit().putStringSet(STORED_ALARMS, stored).apply();

		long before = System.currentTimeMillis();
		// The boot broadcast is delivered on the main looper; idling it runs the receiver before
		// the checks.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();

		List<ScheduledAlarm> armed = shadowOf(alarmManager).getScheduledAlarms();
		// Three alarms: the two future entries plus the scheduler.
		assertEquals(3, armed.size());
		Set<Long> times = new HashSet<>();
		for (ScheduledAlarm alarm : armed) {
			if (target(alarm).getComponent().getClassName().equals(SchedulerAlarmReceiver.class.getName())) {
				// With no interval stored, the scheduler waits the default 3 hours.
				assertTrue(alarm.triggerAtTime >= before + TimeUnit.HOURS.toMillis(3));
				// The upper bound leaves an hour of slack for the time between before and the
				// receiver's own clock reading.
				assertTrue(alarm.triggerAtTime < before + TimeUnit.HOURS.toMillis(4));
			} else {
				times.add(alarm.triggerAtTime);
			}
		}
		assertEquals(new HashSet<>(Arrays.asList(christmasEvening() + 1, christmasEvening() + 2)), times);
		// The alarm that has already fired is not shown again, and leaves the store.
		List<FloatNotification> left = storedAlarms();
		assertEquals(2, left.size());
		for (FloatNotification alarm : left) assertTrue(alarm.getAlarmTime() > fired);
	}
}
