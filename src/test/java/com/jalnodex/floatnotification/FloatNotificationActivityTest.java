/*
 * Drives the banner activity under Robolectric: each test builds FloatNotificationActivity from an
 * intent that carries a FloatNotification, then checks the texts it shows, the vibration it starts
 * and what its two buttons do. Before each test the app label is stored in the alarms preferences
 * file, from which the banner fills its app name view, and the default notification sound is
 * registered with the shadow media player so the banner can play it.
 */
package com.jalnodex.floatnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.TextView;

import com.jalnodex.floatnotification.model.FloatNotification;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FloatNotificationActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void deviceHasANotificationSound() {
		// Registers media info for the default notification sound URI, so the shadow media player
		// can take that URI as a data source when the banner plays its sound.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		app.getSharedPreferences(FloatNotificationManager.PREFS_NAME_ALARMS, Context.MODE_PRIVATE).edit()
				.putString(FloatNotificationManager.PREFS_KEY_APP_LABEL, "Space Race").apply();
	}

	/**
	 * setup() runs create, start and resume, so the returned banner has already filled its views,
	 * vibrated and set up its buttons.
	 */
	private static FloatNotificationActivity show() {
		FloatNotification notification = new FloatNotification();
		notification.setTitle("Energy is full");
		notification.setBody("Your energy is full");
		notification.setActionText("Play");
		notification.setBigIconRes(R.drawable.ic_stat_name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FloatNotificationActivity.class)
				.putExtra(FloatNotificationActivity.EXTRA_NOTIFICATION, notification);
		// The notification travels as a parcelable extra under EXTRA_NOTIFICATION; the last test
		// leaves it out to check the other branch.
		return Robolectric.buildActivity(FloatNotificationActivity.class, intent).setup().get();
	}

	/**
	 * Reads a view's text by id, so each assertion can compare plain strings.
	 */
	private static String text(FloatNotificationActivity banner, int id) {
		return ((TextView) banner.findViewById(id)).getText().toString();
	}

	@Test
	public void theBannerShowsTheNotificationAndItsActionOpensTheGame() {
		FloatNotificationActivity banner = show();
		assertEquals("Space Race", text(banner, R.id.appName));
		assertEquals("Energy is full", text(banner, R.id.title));
		assertEquals("Your energy is full", text(banner, R.id.body));
		assertEquals("Play", text(banner, R.id.btnAction));
		ShadowVibrator vibrator = Shadow.extract(app.getSystemService(Vibrator.class));
		// The vibration is started while the banner is being set up, before any click, and the
		// shadow vibrator records its length in milliseconds.
		assertEquals(150, vibrator.getMilliseconds());

		banner.findViewById(R.id.btnAction).performClick();
		// getNextStartedActivity takes the intent the action click started; the click must both
		// open the game's activity and finish the banner.
		Intent opened = shadowOf(banner).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(banner.isFinishing());
	}

	@Test
	public void theCloseButtonOnlyClosesTheBanner() {
		FloatNotificationActivity banner = show();
		banner.findViewById(R.id.btnClose).performClick();
		assertTrue(banner.isFinishing());
		// Null means the close click started no activity, not even the game.
		assertNull(shadowOf(banner).getNextStartedActivity());
	}

	@Test
	public void withoutANotificationTheBannerFinishesAtOnce() {
		// No intent extra is given, so the banner has no notification and must finish during
		// setup.
		FloatNotificationActivity banner = Robolectric.buildActivity(FloatNotificationActivity.class).setup().get();
		assertTrue(banner.isFinishing());
	}
}
