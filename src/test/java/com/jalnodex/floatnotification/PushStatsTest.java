/*
 * Checks the push code's reports to the push stats server, here a PushStatsServer started on a
 * free local port and reached through the RemoteService.PROPERTY_BASE_URL system property. The
 * server queues each request it gets in received as one line of path, query and headers, so a test
 * can compare it as a string. Metrics events are checked through Robolectric's log for the
 * AppMetrica tag. The Android id is fixed to "device-1" so the expected request lines can name it
 * exactly.
 */
package com.jalnodex.floatnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.jalnodex.floatnotification.data.RemoteService;
import com.jalnodex.floatnotification.receivers.FirebaseClickReceiver;
import com.jalnodex.floatnotification.receivers.FirebaseMsgServices;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import pushstats.PushStatsServer;

/** The jobs that report to the push stats server, here its stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PushStatsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private PushStatsServer server;

	@Before
	public void pointTheReportsAtTheStandIn() throws Exception {
		// Port 0 lets the system pick a free port; getUrl reports the one chosen.
		server = new PushStatsServer(0);
		System.setProperty(RemoteService.PROPERTY_BASE_URL, server.getUrl());
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	@After
	public void stopTheStandIn() {
		// Clearing the property keeps later tests from sending reports to this stopped server.
		System.clearProperty(RemoteService.PROPERTY_BASE_URL);
		server.stop();
	}

	private String nextRequest() throws InterruptedException {
		// Waits up to ten seconds, since the request may arrive after the call under test returns;
		// a timeout gives null and fails the test.
		String request = server.received.poll(10, TimeUnit.SECONDS);
		assertNotNull("the server got no request", request);
		return request;
	}

	private static boolean reported(String event) {
		// Each metrics event shows up as an "event <name>" message under the AppMetrica tag.
		return ShadowLog.getLogsForTag("AppMetrica").stream().anyMatch(log -> log.msg.equals("event " + event));
	}

	private static void awaitReported(String event) throws InterruptedException {
		// Polls every 20 ms for up to ten seconds, then checks once more so a failure names the
		// missing event.
		long deadline = System.currentTimeMillis() + 10_000;
		while (!reported(event) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue(event + " was not reported", reported(event));
	}

	/**
	 * Builds a push payload; a null image URL means a push without an image.
	 */
	private static Map<String, String> push(String campaignId, String imageUrl) {
		Map<String, String> data = new HashMap<>();
		data.put("campaignId", campaignId);
		data.put("title", "Weekend race");
		data.put("body", "Double coins all weekend");
		data.put("image", imageUrl);
		return data;
	}

	@Test
	public void setAppLabelStoresTheLabelAndRegistersThePushToken() throws Exception {
		Robolectric.setupActivity(UnityPlayerActivity.class);
		FloatNotificationManager.setAppLabel("Space Race");

		assertEquals("Space Race", app.getSharedPreferences(FloatNotificationManager.PREFS_NAME_ALARMS, Context.MODE_PRIVATE)
				.getString(FloatNotificationManager.PREFS_KEY_APP_LABEL, null));
		// The push token is made at random once per process, so the expected line is built from
		// the token the code under test also gets.
		String token = FirebaseMessaging.getInstance().getToken().getResult();
		// Path first, then the token, then the device headers: Android id, package name, locale
		// and time zone id.
		assertEquals("/v1/public/app/firebase key=" + token + " XAndroidId=device-1 XAppId=" + app.getPackageName()
				+ " XLocale=" + Locale.getDefault() + " XTimezone=" + TimeZone.getDefault().getID(), nextRequest());
	}

	@Test
	public void aTokenThatTheServerDoesNotTakeIsReportedAsAnError() throws Exception {
		// With the server already stopped, registering the token fails, and that failure must be
		// reported as a server error event.
		server.stop();
		Robolectric.setupActivity(UnityPlayerActivity.class);
		FloatNotificationManager.setAppLabel("Space Race");

		awaitReported(FirebaseMsgServices.EVENT_SERVER_ERROR);
	}

	@Test
	public void aPushInTheBackgroundIsPostedWithItsImageAndItsReceiptReported() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_name.png"));
		// Serves the bundled icon from a loopback HTTP server on a free port, so the push's image
		// URL can be loaded without a network.
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/race.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		images.start();
		// The process is put in the background, as it is when a push comes in.
		Background.enter(app);
		try {
			Robolectric.setupService(FirebaseMsgServices.class).onMessageReceived(new RemoteMessage(
					push("camp 7", "http://127.0.0.1:" + images.getAddress().getPort() + "/race.png")));
		} finally {
			// stop(0) in finally closes the image server at once, even when onMessageReceived
			// throws.
			images.stop(0);
		}

		// Pushes are posted under notification id 2.
		Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
		assertEquals("Weekend race", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Double coins all weekend", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(48, posted.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
		assertTrue(reported(FirebaseMsgServices.EVENT_MESSAGE_RECEIVE));
		// The campaign id goes into the request line as given, space included.
		assertTrue(nextRequest().startsWith("/v1/public/app/firebase/receiver id=camp 7 XAndroidId=device-1 XAppId="));
	}

	@Test
	public void aSilentPushIsNotShown() {
		Background.enter(app);
		Map<String, String> data = push("camp-7", null);
		// The silent flag suppresses both the notification and the receipt report.
		data.put("silent", "true");
		Robolectric.setupService(FirebaseMsgServices.class).onMessageReceived(new RemoteMessage(data));

		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2));
		assertTrue(server.received.isEmpty());
	}

	@Test
	public void aClickOpensTheGameAsAFreshTaskAndIsReported() throws Exception {
		app.sendBroadcast(new Intent(app, FirebaseClickReceiver.class).putExtra(FirebaseClickReceiver.EXTRA_CAMPAIGN_ID, "camp-7"));
		shadowOf(app.getMainLooper()).idle();

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
		// Both flags must be set; the mask ignores any other flags on the intent.
		int freshTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(freshTask, opened.getFlags() & freshTask);
		assertTrue(reported(FirebaseMsgServices.EVENT_MESSAGE_CLICK));
		assertTrue(nextRequest().startsWith("/v1/public/app/firebase/click id=camp-7 XAndroidId=device-1 XAppId="));
	}

	@Test
	public void aFailedClickReportActivatesMetricsAndReportsTheError() throws Exception {
		// Without a campaign id the click report fails; the receiver must then activate metrics
		// with API_KEY and report the server error.
		app.sendBroadcast(new Intent(app, FirebaseClickReceiver.class));
		shadowOf(app.getMainLooper()).idle();

		awaitReported(FirebaseMsgServices.EVENT_SERVER_ERROR);
		assertTrue(ShadowLog.getLogsForTag("AppMetrica").stream()
				.anyMatch(log -> log.msg.equals("activate " + FirebaseMsgServices.API_KEY)));
	}
}
