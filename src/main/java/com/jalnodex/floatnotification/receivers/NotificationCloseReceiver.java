/*
 * Dismisses a posted notification whose id comes from the notification_id extra; an intent without
 * that extra cancels notification 0, because getIntExtra falls back to 0.
 */
package com.jalnodex.floatnotification.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationCloseReceiver extends BroadcastReceiver {

	public static String EXTRA_NOTIFICATION_ID = "notification_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notificationId);
	}
}
