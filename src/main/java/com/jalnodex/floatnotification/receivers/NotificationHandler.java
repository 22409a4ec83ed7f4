/*
 * Shows a scheduled FloatNotification when its alarm broadcast arrives and the app process is
 * neither foreground nor visible. notify builds collapsed and expanded custom layouts and makes
 * sure the channel exists. It then launches FloatNotificationActivity directly if overlay drawing
 * is allowed. Otherwise it attaches that activity as a full-screen intent with call category and a
 * custom heads-up view. After posting, it asks FloatNotificationManager to remove the entry with
 * the same id, only printing a JSONException.
 */
package com.jalnodex.floatnotification.receivers;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalnodex.floatnotification.FloatNotificationActivity;
import com.jalnodex.floatnotification.FloatNotificationManager;
import com.jalnodex.floatnotification.R;
import com.jalnodex.floatnotification.model.FloatNotification;
import com.jalnodex.floatnotification.utils.MIUIUtils;
import com.safedk.android.utils.Logger;

import org.json.JSONException;

public class NotificationHandler extends BroadcastReceiver {

	/**
	 * Broadcasts with any other action are ignored by onReceive.
	 */
	public static final String ACTION = "android.intent.action.ALARM";
	public static final String EXTRA_NOTIFICATION = "notification";
	private static final long[] VIBRATION_PATTERN = {100, 200, 300, 400, 500, 400, 300, 200, 400};

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("lol", "NotificationHandler onReceive " + intent);
		String action = intent.getAction();
		if (ACTION.equals(action)) {
			if (!isForeground()) {
				// The extra is rebuilt through FloatNotification.CREATOR; notify expects it to be
				// non-null.
				notify(context, intent.getParcelableExtra(EXTRA_NOTIFICATION));
			}
		}
	}

	/**
	 * getMyMemoryState fills in this process's importance. Visible counts as foreground here,
	 * whereas FirebaseMsgServices accepts only foreground.
	 */
	public boolean isForeground(){
		RunningAppProcessInfo myProcess = new RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(myProcess);
		return myProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
			|| myProcess.importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	public static void notify(Context context, FloatNotification floatNotification) {
		Intent notificationIntent = null;
		try {
			notificationIntent = new Intent(context, Class.forName("com.unity3d.player.UnityPlayerActivity"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// Request code 4 with FLAG_UPDATE_CURRENT gives one shared PendingIntent; both the content
		// tap and the action button open the Unity activity through it.
		PendingIntent intent = PendingIntent.getActivity(context, 4, notificationIntent, flags);
		RemoteViews minViews = new RemoteViews(context.getPackageName(), R.layout.view_notification_min);
		minViews.setTextViewText(R.id.title, floatNotification.getTitle());
		// The collapsed view and the plain content text use shortBody, which is null when the
		// stored JSON had no short_body key; the expanded view uses body.
		minViews.setTextViewText(R.id.body, floatNotification.getShortBody());
		RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.view_notification_big);
		bigViews.setTextViewText(R.id.title, floatNotification.getTitle());
		bigViews.setTextViewText(R.id.body, floatNotification.getBody());
		bigViews.setTextViewText(R.id.btnAction, floatNotification.getActionText());
		// Only the icon resource is applied; bigIconUrl is not read on this path.
		bigViews.setImageViewResource(R.id.icon, floatNotification.getBigIconRes());
		bigViews.setOnClickPendingIntent(R.id.btnAction, intent);
		RemoteViews headsUpViews = minViews;
		// Below Android 12 and outside MIUI, the heads-up view is a full copy of the big layout;
		// otherwise the collapsed layout is reused as the heads-up view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !MIUIUtils.isMiUi()) {
			headsUpViews = new RemoteViews(context.getPackageName(), R.layout.view_notification_big);
			int closeFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				closeFlags |= PendingIntent.FLAG_IMMUTABLE;
			}
			Intent closeIntent = new Intent(context, NotificationCloseReceiver.class)
				.putExtra(NotificationCloseReceiver.EXTRA_NOTIFICATION_ID, floatNotification.getNotificationId());
			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 99, closeIntent, closeFlags);
			headsUpViews.setTextViewText(R.id.title, floatNotification.getTitle());
			headsUpViews.setTextViewText(R.id.body, floatNotification.getBody());
			headsUpViews.setTextViewText(R.id.btnAction, floatNotification.getActionText());
			headsUpViews.setImageViewResource(R.id.icon, floatNotification.getBigIconRes());
			headsUpViews.setOnClickPendingIntent(R.id.btnAction, intent);
			headsUpViews.setOnClickPendingIntent(R.id.btnClose, deleteIntent);
		}
		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creates the channel only when it is missing, using the channel id as its name and
		// description as well, so existing user settings are left alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotifyMgr.getNotificationChannel(floatNotification.getChannelId()) == null) {
			FloatNotificationManager.createNotificationChannel(context, floatNotification.getChannelId(),
				floatNotification.getChannelId(), floatNotification.getChannelId(), NotificationManager.IMPORTANCE_HIGH,
				true, VIBRATION_PATTERN);
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context, floatNotification.getChannelId());
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setPriority(Notification.PRIORITY_LOW)
			.setSmallIcon(floatNotification.getIconRes())
			.setLights(Color.RED, 300, 300)
			.setVibrate(VIBRATION_PATTERN)
			.setContentTitle(floatNotification.getTitle())
			.setContentText(floatNotification.getShortBody())
			.setContentIntent(intent)
			.setAutoCancel(true);
		// Custom views need Android N; older devices show only the title and short body set above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder
				.setStyle(new Notification.DecoratedCustomViewStyle())
				.setCustomContentView(minViews)
				.setCustomBigContentView(bigViews);
		}
		// Before Android Q the overlay permission is assumed, so the activity is always launched
		// directly; from Q on, that happens only when drawing over other apps is granted.
		boolean overlayDrawable = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			overlayDrawable = Settings.canDrawOverlays(context);
		}
		Intent activityIntent = new Intent(context, FloatNotificationActivity.class);
		// NO_HISTORY keeps the activity off the back stack once it leaves, and CLEAR_TASK replaces
		// any task already holding it.
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activityIntent.putExtra(EXTRA_NOTIFICATION, floatNotification);
		if (overlayDrawable) {
			safedkStartActivity(context, activityIntent);
		} else {
			// FLAG_CANCEL_CURRENT invalidates any earlier full-screen PendingIntent with request
			// code 99, so the newly attached notification extra is the one delivered.
			int fullScreenFlags = PendingIntent.FLAG_CANCEL_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				fullScreenFlags |= PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent activityPendingIntent = PendingIntent.getActivity(context,
				99,
				activityIntent,
				fullScreenFlags);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setCustomHeadsUpContentView(headsUpViews);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId(floatNotification.getChannelId());
			}
			builder.setFullScreenIntent(activityPendingIntent, true);
			// PRIORITY_HIGH overrides the low priority set earlier. Together with the full-screen
			// intent and call category, it asks the system to show this notification prominently.
			builder.setPriority(Notification.PRIORITY_HIGH);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setCategory(Notification.CATEGORY_CALL);
			}
			builder.setDefaults(Notification.DEFAULT_ALL);
		}
		// Posted under the notification's own id, so a later notification with the same id
		// replaces it and NotificationCloseReceiver can cancel it by that id.
		mNotifyMgr.notify(floatNotification.getNotificationId(), builder.build());
		try {
			// Removal runs on both branches, including when the activity was started directly.
			FloatNotificationManager.removeNotification(context, floatNotification.getNotificationId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same helper as in FirebaseClickReceiver: starts the activity after writing a trace line, and
	 * does nothing for a null intent.
	 */
	public static void safedkStartActivity(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
