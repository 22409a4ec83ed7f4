/*
 * Handles a click on a push notification. It brings the Unity player activity forward as a fresh
 * task, reports the click with the intent's campaign id, and records a click event in AppMetrica.
 * If the server report fails, the callback runs on the RemoteService worker thread, activates
 * AppMetrica and records a server-error event. The launch and the report are independent, so a
 * failed launch is logged and the report still goes out.
 */
package com.jalnodex.floatnotification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalnodex.floatnotification.data.RemoteService;
import com.jalnodex.floatnotification.utils.DeviceUtils;
import com.safedk.android.utils.Logger;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

public class FirebaseClickReceiver extends BroadcastReceiver {

	public static final String EXTRA_CAMPAIGN_ID = "campaign_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("lol", "onClickReceiver:"+intent.getExtras());
		try {
			// The activity class is resolved by name at runtime, so there is no compile-time
			// reference to it; if it cannot be found, the exception is logged and only the
			// reporting runs.
			Intent launchIntent = new Intent(context, Class.forName("com.unity3d.player.UnityPlayerActivity"));
			// CLEAR_TASK together with NEW_TASK discards any existing task for the activity, so a
			// click always starts it fresh instead of resuming it.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			safedkStartActivity(context, launchIntent);
		} catch (Exception e){
			e.printStackTrace();
			Log.d("lol", "click error", e);
		}
		RemoteService.reportClick(intent.getStringExtra(EXTRA_CAMPAIGN_ID),
				DeviceUtils.getAndroidId(context.getContentResolver()),
				context.getPackageName(),
				success -> {
					if (!success) {
						Log.d("lol", "error report click");
						YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(FirebaseMsgServices.API_KEY).build();
						YandexMetrica.activate(context, config);
						YandexMetrica.reportEvent(FirebaseMsgServices.EVENT_SERVER_ERROR);
					}
				});
		YandexMetrica.reportEvent(FirebaseMsgServices.EVENT_MESSAGE_CLICK);
	}

	/**
	 * Starts the activity after writing a fixed trace line through Logger; a null intent returns
	 * without doing anything.
	 */
	public static void safedkStartActivity(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}
}
