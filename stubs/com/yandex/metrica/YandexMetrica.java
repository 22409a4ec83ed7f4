/*
 * Stand-in for AppMetrica, an analytics service: activation and events are written to the log under
 * the tag "AppMetrica" and go nowhere else.
 */
package com.yandex.metrica;

import android.content.Context;
import android.util.Log;

public class YandexMetrica {
	private static final String TAG = "AppMetrica";

	public static void activate(Context context, YandexMetricaConfig config) {
		Log.i(TAG, "activate " + config.apiKey);
	}

	public static void reportEvent(String eventName) {
		Log.i(TAG, "event " + eventName);
	}
}
