/*
 * On each alarm broadcast, this receiver records the alarm time and picks one notification from a
 * string set in the "alarms" preferences. It parses that entry from JSON and rebroadcasts it to
 * NotificationHandler. A stored counter advances after each send, so successive alarms rotate
 * through the set.
 */
package com.jalnodex.floatnotification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalnodex.floatnotification.FloatNotificationManager;
import com.jalnodex.floatnotification.model.FloatNotification;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerAlarmReceiver extends BroadcastReceiver {

    /**
     * Set as the action of the intent forwarded to NotificationHandler.
     */
    public static final String ACTION = "android.intent.action.ALARM";

    private static final String PREF_KEY_CURRENT_NOTIFICATION = "current_notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the empty check, so it happens even when no notifications are stored.
        FloatNotificationManager.restartSchedulerReceiver(context);
        SharedPreferences prefs = context.getSharedPreferences(FloatNotificationManager.PREFS_NAME_ALARMS,
                Context.MODE_PRIVATE);
        try {
            prefs.edit().putLong(FloatNotificationManager.PREFS_KEY_SCHEDULER_NOTIFICATIONS_LAST_ALARM,
                    System.currentTimeMillis()).apply();
            Set<String> notifications = prefs.getStringSet(FloatNotificationManager.PREFS_KEY_SCHEDULER_NOTIFICATIONS,
                    new HashSet<String>());
            if(notifications.isEmpty()) return;
            // cycle through the scheduled notifications, one per alarm
            int currentNotification = prefs.getInt(PREF_KEY_CURRENT_NOTIFICATION,
                    0) % notifications.size();
            // The counter is reduced modulo the set size, e.g. counter 5 with 3 entries selects
            // index 2.
            String notificationStr = notifications.toArray(new String[0])[currentNotification];
            FloatNotification notification = FloatNotification.fromJSONObject(
                    new JSONObject(notificationStr)
            );
            Intent notificationIntent = new Intent(context, NotificationHandler.class);
            notificationIntent.setAction(ACTION);
            notificationIntent.putExtra(NotificationHandler.EXTRA_NOTIFICATION, notification);
            context.sendBroadcast(notificationIntent);
            // The stored value is not wrapped, so index 2 is saved as 3 and the next alarm reads 3
            // % 3 = 0.
            prefs.edit().putInt(PREF_KEY_CURRENT_NOTIFICATION, currentNotification + 1).apply();
        } catch (JSONException e) {
            // A malformed entry skips the counter update, so the same index is chosen again next
            // time.
            e.printStackTrace();
        }
    }
}
