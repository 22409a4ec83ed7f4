/*
 * Calls FloatNotificationManager.resetAlarms on every broadcast it receives, whatever the action,
 * and only prints a JSONException so the receiver itself never fails on it.
 */
package com.jalnodex.floatnotification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnodex.floatnotification.FloatNotificationManager;

import org.json.JSONException;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			FloatNotificationManager.resetAlarms(context);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
