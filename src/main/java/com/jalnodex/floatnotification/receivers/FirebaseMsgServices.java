/*
 * Receives Firebase Cloud Messaging data messages and shows each as a system notification with a
 * downloaded image. Nothing is shown when the app is in the foreground or the message is marked
 * silent. For each message it activates AppMetrica, creates the channel on Android O and later,
 * and posts the notification under a fixed id. It then records a receive event and reports the
 * receipt to RemoteService. The event-name constants are shared with FirebaseClickReceiver, so
 * both paths log under the same names.
 */
package com.jalnodex.floatnotification.receivers;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.jalnodex.floatnotification.FloatNotificationManager;
import com.jalnodex.floatnotification.R;
import com.jalnodex.floatnotification.data.RemoteService;
import com.jalnodex.floatnotification.utils.DeviceUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class FirebaseMsgServices extends FirebaseMessagingService {

	/**
	 * Used for every AppMetrica activation, both here and in FirebaseClickReceiver.
	 */
	public static final String API_KEY = "YOUR_APPMETRICA_API_KEY";
	public static final String EVENT_MESSAGE_RECEIVE = "notif_firebase_receiver";
	public static final String EVENT_MESSAGE_CLICK = "notif_firebase_click";
	public static final String EVENT_SERVER_ERROR = "error_notif_server_receiver";
	private static final String CHANNEL_ID = "chat_notif";

	/**
	 * Scans running processes for one whose name equals the package name and whose importance is
	 * foreground; a null list from the system counts as background. Secondary processes have a
	 * suffixed name, so only the main process can match.
	 */
	private boolean appInForeground(Context context) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
		if (procInfos == null) {
			return false;
		}

		for (ActivityManager.RunningAppProcessInfo ai : procInfos) {
			if (ai.processName.equals(context.getPackageName())
					&& ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(API_KEY).build();
		YandexMetrica.activate(getApplicationContext(), config);
		Map<String, String> map = remoteMessage.getData();
		// Foreground and silent messages are dropped after AppMetrica is activated, so nothing is
		// displayed or reported for them.
		if (appInForeground(this)) {
			return;
		}
		if ("true".equals(map.get("silent"))) {
			return;
		}
		String id = map.get("campaignId");
		String title = map.get("title");
		String body = map.get("body");
		String imageUrl = map.get("image");
		SharedPreferences preferences = getBaseContext().getSharedPreferences(FloatNotificationManager.PREFS_NAME_ALARMS, MODE_PRIVATE);

		// The small icon comes from the "app_icon" entry that addSchedulerNotification writes to the
		// "alarms" preferences, and falls back to the bundled status icon.
		int appIcon = preferences.getInt(FloatNotificationManager.PREFS_KEY_APP_ICON, R.drawable.ic_stat_name);
		NotificationManager mNotifyMgr = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Re-creating an existing channel does not reset it, so running this for every message is
		// harmless, and the user's later changes to the channel are kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "drift", NotificationManager.IMPORTANCE_HIGH);
			mChannel.enableVibration(true);
			mChannel.setLightColor(Color.GREEN);
			mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			mNotifyMgr.createNotificationChannel(mChannel);
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(getBaseContext(), CHANNEL_ID);
		} else {
			builder = new Notification.Builder(getBaseContext());
		}
		Intent notificationIntent = null;
		try {
			notificationIntent = new Intent(getBaseContext(), Class.forName("com.unity3d.player.UnityPlayerActivity"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// Request code 4 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent
		// identity as NotificationHandler's content intent, so all of them open the same activity.
		PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 4, notificationIntent, flags);
		// The download runs on the messaging thread before posting. A null, malformed or
		// unreachable URL yields a null bitmap, and the notification is then shown without an
		// image.
		Bitmap bIcon = getBitmapFromURL(imageUrl);
		builder.setPriority(Notification.PRIORITY_LOW)
				.setSmallIcon(appIcon)
				.setLargeIcon(bIcon)
				.setLights(Color.RED, 300, 300)
				.setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
				.setContentTitle(title)
				.setContentText(body)
				.setContentIntent(intent)
				.setAutoCancel(true);
		Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle()
			 .bigPicture(bIcon);
		builder.setStyle(bigPictureStyle);
		String androidId = DeviceUtils.getAndroidId(getBaseContext().getContentResolver());
		// With the fixed id 2, each new message replaces the previous notification instead of
		// stacking.
		mNotifyMgr.notify(2, builder.build());
		try {
			YandexMetrica.reportEvent(EVENT_MESSAGE_RECEIVE);
		} catch (Exception e) {
			Log.d("lol", "report error", e);
		}
		// The campaignId from the data map may be null; RemoteService then reports failure, and
		// the callback logs a server-error event.
		RemoteService.reportReceived(id, androidId, getBaseContext().getPackageName(),
			success -> {
				if (!success) {
					Log.d("lol", "error report receive");
					YandexMetrica.reportEvent(EVENT_SERVER_ERROR);
				}
			});
	}


	/**
	 * Decodes the whole response body as an image. Any IOException, including one from a null or
	 * malformed URL, yields null, and decodeStream also returns null for data it cannot decode.
	 */
	public static Bitmap getBitmapFromURL(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			try (InputStream input = connection.getInputStream()) {
				return BitmapFactory.decodeStream(input);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
