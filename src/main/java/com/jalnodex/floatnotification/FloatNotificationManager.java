/*
 * Schedules and stores notifications for a Unity game. The no-context static methods use
 * UnityPlayer.currentActivity as their context, and the Context overloads serve callers that have
 * their own. All state lives in the "alarms" preferences file as JSON strings: one-time alarms,
 * scheduler templates, the scheduler interval, the app label and the app icon id. notify stores an
 * alarm, then sets an exact wake-up alarm that broadcasts to NotificationHandler, with the
 * notification id as the request code. resetAlarms re-arms every stored alarm still to come and the
 * scheduler, and drops the alarms whose time has passed,
 * and removeNotification cancels and deletes alarms by id. A separate one-shot alarm fires
 * SchedulerAlarmReceiver after the configured number of hours.
 */
package com.jalnodex.floatnotification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.jalnodex.floatnotification.data.RemoteService;
import com.jalnodex.floatnotification.model.FloatNotification;
import com.jalnodex.floatnotification.receivers.NotificationHandler;
import com.jalnodex.floatnotification.receivers.SchedulerAlarmReceiver;
import com.jalnodex.floatnotification.utils.DeviceUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;
import com.yandex.metrica.YandexMetrica;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatNotificationManager {
    /**
     * This names the preferences file. PREFS_KEY_ALARMS has the same text, but it is a key inside
     * that file.
     */
    public static final String PREFS_NAME_ALARMS = "alarms";
    public static final String PREFS_KEY_SCHEDULER_NOTIFICATIONS = "scheduler_notifications";
    public static final String PREFS_KEY_SCHEDULER_NOTIFICATIONS_LAST_ALARM = "scheduler_notifications_last_alarm";
    public static final String PREFS_KEY_SCHEDULER_NOTIFICATIONS_INTERVAL = "scheduler_notifications_interval";
    public static final String PREFS_KEY_APP_LABEL = "app_label";
    public static final String PREFS_KEY_APP_ICON = "app_icon";
    /**
     * The value under this key is the set of JSON strings for one-time alarms that notify saved
     * and that resetAlarms and removeNotification read.
     */
    private static final String PREFS_KEY_ALARMS = "alarms";


    public static void createNotificationChannel(String id, String name, String description, int importance, boolean enableVibration, long[] vibrationPattern) {
        createNotificationChannel(UnityPlayer.currentActivity, id, name, description, importance, enableVibration, vibrationPattern);
    }

    public static void clearSchedulerNotifications() {
        // This needs a current Unity activity. If currentActivity is null, the call below throws
        // NullPointerException.
        Context context = UnityPlayer.currentActivity;
        SharedPreferences sPref = context.getSharedPreferences(PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
        // Only the scheduler templates are emptied; one-time alarms and the armed scheduler alarm
        // stay in place.
        sPref.edit().putStringSet(FloatNotificationManager.PREFS_KEY_SCHEDULER_NOTIFICATIONS, new HashSet<String>()).apply();
    }

    public static void setAppLabel(String appLabel) {
        Context context = UnityPlayer.currentActivity;
        context.getSharedPreferences(PREFS_NAME_ALARMS, Context.MODE_PRIVATE)
                .edit().putString(PREFS_KEY_APP_LABEL, appLabel)
                .apply();
        // The FCM token is fetched and sent again on every call, not only the first time.
        sendFcmToken(context);
    }

    private static void sendFcmToken(Context context) {
        Log.d("lol", "get fcm");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    Log.d("lol", "fcm result " + task.isSuccessful());
                    // A failed token fetch is dropped without a retry. The next setAppLabel call
                    // is the next attempt.
                    if (!task.isSuccessful()) return;
                    String token = task.getResult();
                    // The token is sent with the Android id and package name. The callback only
                    // reacts to failure, by logging it and reporting a metrics event.
                    RemoteService.sendFcmKey(token,
                            DeviceUtils.getAndroidId(context.getContentResolver()),
                            context.getPackageName(),
                            success -> {
                                if (!success) {
                                    Log.d("lol", "error send fcm:");
                                    YandexMetrica.reportEvent("error_notif_server_receiver");
                                }
                            });
                });
    }


    public static void addSchedulerNotification(String channelId, String title, String shortBody, String body,
                                                String actionText, String iconName, String bigIconName, int notificationId) {
        Context context = UnityPlayer.currentActivity;
        SharedPreferences sPref = context.getSharedPreferences(PREFS_NAME_ALARMS, Context.MODE_PRIVATE);

        // getIdentifier returns 0 when no drawable has that name. The raw value is saved before
        // the fallback below, so a stored app icon of 0 is possible.
        int appIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        sPref.edit().putInt(PREFS_KEY_APP_ICON, appIcon).apply();

        int image = context.getResources().getIdentifier(bigIconName, "drawable", context.getPackageName());
        if (appIcon == 0) appIcon = R.drawable.ic_stat_name;
        if (image == 0) image = R.drawable.ic_stat_name;
        FloatNotification alarm = new FloatNotification();
        alarm.setNotificationId(notificationId);
        alarm.setTitle(title);
        alarm.setShortBody(shortBody);
        alarm.setBody(body);
        alarm.setActionText(actionText);
        alarm.setIconRes(appIcon);
        alarm.setBigIconRes(image);
        alarm.setChannelId(channelId);
        // A time of 0 marks a template with no fixed time of its own. Nothing is scheduled here;
        // the template is only added to the stored set.
        alarm.setAlarmTime(0);

        // The set from getStringSet is copied before editing, because the returned instance must
        // not be modified. Identical JSON strings collapse into one entry, while two templates
        // with the same id but different text are both kept.
        Set<String> alarms = new HashSet<>(sPref.getStringSet(PREFS_KEY_SCHEDULER_NOTIFICATIONS, Collections.emptySet()));
        try {
            JSONObject obj = alarm.toJSONObject();
            alarms.add(obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sPref.edit().putStringSet(PREFS_KEY_SCHEDULER_NOTIFICATIONS, alarms).apply();
    }

    public static void setSchedulerNotificationsInterval(int hours) {
        Context context = UnityPlayer.currentActivity;
        SharedPreferences sPref = context.getSharedPreferences(PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
        sPref.edit().putInt(PREFS_KEY_SCHEDULER_NOTIFICATIONS_INTERVAL, hours).apply();
        // The scheduler alarm is re-armed at once, so the new interval counts from now rather than
        // from the previous alarm.
        restartSchedulerReceiver(context);
    }

    public static int notify(String channelId, String title, String shortBody, String body, String actionText,
                             String iconName, String bigIconName, String alarmTime, int notificationId)
            throws ParseException, JSONException {
        Context context = UnityPlayer.currentActivity;

        int icon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        int bigIcon = context.getResources().getIdentifier(bigIconName, "drawable", context.getPackageName());
        if (icon == 0) icon = R.drawable.ic_stat_name;
        if (bigIcon == 0) bigIcon = R.drawable.ic_stat_name;
        // The pattern is day.month.year hours:minutes:seconds in the device's default time zone. A
        // string that does not match throws ParseException to the caller; otherwise getTime gives
        // epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        // The id returned is always the one passed in; nothing is generated.
        return notify(context, channelId, title, shortBody, body, actionText, icon, bigIcon,
                sdf.parse(alarmTime).getTime(), notificationId);
    }

    public static void removeNotification(int notificationId) throws JSONException {
        removeNotification(UnityPlayer.currentActivity, notificationId);
    }

    public static void createNotificationChannel(Context context, String id, String name, String description, int importance, boolean enableVibration, long[] vibrationPattern) {
        // Channels exist only from API 26, so on older devices this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.enableVibration(enableVibration);
            channel.setLightColor(Color.GREEN);
            channel.setDescription(description);
            channel.setVibrationPattern(vibrationPattern);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static int notify(Context context, String channelId, String title, String shortBody, String body, String actionText,
                              int iconRes, int bigIconRes, long alarmTime, int notificationId) throws JSONException {
        FloatNotification alarm = new FloatNotification();
        alarm.setNotificationId(notificationId);
        alarm.setChannelId(channelId);
        alarm.setTitle(title);
        alarm.setShortBody(shortBody);
        alarm.setBody(body);
        alarm.setActionText(actionText);
        alarm.setIconRes(iconRes);
        alarm.setBigIconRes(bigIconRes);
        alarm.setAlarmTime(alarmTime);
        // The alarm is saved before it is scheduled so that resetAlarms can re-arm it later. It is
        // not removed when it fires, but by removeNotification or by the next resetAlarms.
        saveAlarm(context, alarm);
        notify(context, alarm);
        return notificationId;
    }

    public static void notify(Context context, FloatNotification alarm) {
        PendingIntent pIntent = createPendingIntent(context, alarm);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the matching PendingIntent first means that notifying again with the same id
        // replaces the earlier alarm instead of adding a second one.
        alarmManager.cancel(pIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The alarm is exact and may fire while the device idles. A time already in the past
            // fires immediately.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getAlarmTime(), pIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarm.getAlarmTime(), pIntent);
        }
        try {
            Log.d("lol", "set alarm " + alarm.toJSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent createPendingIntent(Context context, FloatNotification alarm) {
        Intent intent = new Intent(context, NotificationHandler.class);
        intent.setAction(NotificationHandler.ACTION);
        intent.putExtra(NotificationHandler.EXTRA_NOTIFICATION, alarm);
        // The notification id is the request code, so each id gets its own PendingIntent. A
        // repeated id matches the existing one, and FLAG_UPDATE_CURRENT replaces its extras. From
        // API 23 the intent is also marked immutable.
        return PendingIntent.getBroadcast(context, alarm.getNotificationId(), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
    }


    private static void saveAlarm(Context context, FloatNotification alarm) throws JSONException {
        SharedPreferences sPref = context.getSharedPreferences(PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
        // Saving the same id with different content adds another entry rather than replacing the
        // old one. removeNotification later deletes every entry with that id.
        Set<String> alarms = new HashSet<>(sPref.getStringSet(PREFS_KEY_ALARMS, Collections.emptySet()));
        alarms.add(alarm.toJSONObject().toString());
        sPref.edit().putStringSet(PREFS_KEY_ALARMS, alarms).apply();
    }

    public static void resetAlarms(Context context) throws JSONException {
        SharedPreferences sPref = context.getSharedPreferences(PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
        Set<String> alarms = new HashSet<>(sPref.getStringSet(PREFS_KEY_ALARMS, Collections.emptySet()));
        // One malformed entry throws JSONException out of the loop. The remaining alarms and the
        // scheduler restart are then skipped.
        Iterator<String> it = alarms.iterator();
        while (it.hasNext()) {
            FloatNotification alarm = FloatNotification.fromJSONObject(new JSONObject(it.next()));
            // An alarm whose time has passed has already fired, so it is dropped, not shown again.
            if (alarm.getAlarmTime() < System.currentTimeMillis()) {
                it.remove();
                continue;
            }
            notify(context, alarm);
        }
        sPref.edit().putStringSet(PREFS_KEY_ALARMS, alarms).apply();
        restartSchedulerReceiver(context);
    }

    public static void restartSchedulerReceiver(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
        Intent intent = new Intent(context, SchedulerAlarmReceiver.class);
        intent.setAction(SchedulerAlarmReceiver.ACTION);
        // The fixed request code 99 does not collide with a notification id of 99, because this
        // intent targets a different receiver class.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 99, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // With no interval stored the default is 3 hours, which is 3 × 3,600,000 = 10,800,000 ms.
        int hours = sPref.getInt(PREFS_KEY_SCHEDULER_NOTIFICATIONS_INTERVAL, 3);
        long interval = TimeUnit.HOURS.toMillis(hours);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is a single alarm, not a repeating one. It is armed again only when this method
            // is called again.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
        }
    }

    public static void removeNotification(Context context, int notificationId) throws JSONException {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences sPref = context.getSharedPreferences(PREFS_NAME_ALARMS, Context.MODE_PRIVATE);
        Set<String> alarms = new HashSet<>(sPref.getStringSet(PREFS_KEY_ALARMS, Collections.emptySet()));
        Iterator<String> it = alarms.iterator();
        while (it.hasNext()) {
            String alarmString = it.next();
            FloatNotification alarm = FloatNotification.fromJSONObject(new JSONObject(alarmString));
            if (alarm.getNotificationId() == notificationId) {
                // The rebuilt PendingIntent matches the scheduled one because its component,
                // action and request code are the same; extras play no part in matching.
                PendingIntent pIntent = createPendingIntent(context, alarm);
                alarmManager.cancel(pIntent);
                // Removing through the iterator keeps the loop from throwing
                // ConcurrentModificationException.
                it.remove();
            }
        }
        // The set is written back even when no entry matched the id.
        sPref.edit().putStringSet(PREFS_KEY_ALARMS, alarms).apply();
    }
}
