/*
 * Sends three kinds of reports to a remote HTTP endpoint: registration of a messaging key, receipt
 * of a push message, and a click on one. Each public method fills one of the URL templates with a
 * URL-encoded value and issues a GET on a new background thread, carrying device headers. The
 * listener learns only whether the status was exactly 200. The listener runs on that worker
 * thread, not on the caller's, so UI work in a callback must switch threads itself. Any exception,
 * including a null key or id rejected by URLEncoder, is caught and reported as false.
 */
package com.jalnodex.floatnotification.data;

import android.util.Log;

import com.jalnodex.floatnotification.utils.DeviceUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class RemoteService {
	/**
	 * The system property that points the three reports at another server, such as a stand-in on
	 * this machine; it is read at each report and defaults to the production address.
	 */
	public static final String PROPERTY_BASE_URL = "floatnotification.stats.url";
	private static final String DEFAULT_BASE_URL = "https://api.pushstats.example";
	/**
	 * %1$s receives the URL-encoded id, so an id such as "a b" is sent as "a+b" in the query; %2$s
	 * receives the base address.
	 */
	private static final String FIREBASE_RECEIVE_URL = "%2$s/v1/public/app/firebase/receiver?id=%1$s";
	private static final String FIREBASE_CLICK_URL = "%2$s/v1/public/app/firebase/click?id=%1$s";
	private static final String FIREBASE_REGISTER_KEY_URL = "%2$s/v1/public/app/firebase?key=%1$s";

	private static String baseUrl() {
		return System.getProperty(PROPERTY_BASE_URL, DEFAULT_BASE_URL);
	}

	/**
	 * success is true only for status 200; a redirect, a 204 or a network failure all give false.
	 */
	public interface RemoteListener {
		void onResponse(boolean success);
	}

	/**
	 * Unlike the two report methods, this one also sends the default locale and the device
	 * timezone as headers.
	 */
	public static void sendFcmKey(String key, String androidId, String packageName, RemoteListener listener) {
		new Thread(() -> {
			try {
				Log.d("lol", "sendFcmKey:"+key+", "+packageName);
				HttpURLConnection urlConnection = (HttpURLConnection)
						new URL(String.format(FIREBASE_REGISTER_KEY_URL, URLEncoder.encode(key, "UTF-8"), baseUrl())).openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("XAndroidId", androidId);
				urlConnection.setRequestProperty("XAppId", packageName);
				urlConnection.setRequestProperty("XLocale", Locale.getDefault().toString());
				urlConnection.setRequestProperty("XTimezone", DeviceUtils.getTimezone());
				// getResponseCode performs the request and waits for the status line; the response
				// body is never read.
				int responseCode = urlConnection.getResponseCode();
				urlConnection.disconnect();
				Log.d("lol", "sendFcmKey responseCode: " + responseCode);
				listener.onResponse(responseCode == 200);
			} catch (Exception e) {
				Log.d("lol", "sendFcmKey error:", e);
				listener.onResponse(false);
			}
		}).start();
	}

	/**
	 * Same flow as reportClick against the receive template, except that the listener is called
	 * before the connection is disconnected.
	 */
	public static void reportReceived(String id, String androidId, String packageName, RemoteListener listener) {
		new Thread(() -> {
			try {
				Log.d("lol", "reportReceived:"+id+", "+packageName);
				HttpURLConnection urlConnection = (HttpURLConnection)
						new URL(String.format(FIREBASE_RECEIVE_URL, URLEncoder.encode(id, "UTF-8"), baseUrl())).openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("XAndroidId", androidId);
				urlConnection.setRequestProperty("XAppId", packageName);
				int responseCode = urlConnection.getResponseCode();
				listener.onResponse(responseCode == 200);
				urlConnection.disconnect();
				Log.d("lol", "reportReceived responseCode: " + responseCode);
			} catch (Exception e) {
				Log.d("lol", "reportReceived error:", e);
				listener.onResponse(false);
			}
		}).start();
	}

	public static void reportClick(String id, String androidId, String packageName, RemoteListener listener) {
		new Thread(() -> {
			try {
				Log.d("lol", "reportClick:"+id+", "+packageName);
				HttpURLConnection urlConnection = (HttpURLConnection)
						new URL(String.format(FIREBASE_CLICK_URL, URLEncoder.encode(id, "UTF-8"), baseUrl())).openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setRequestProperty("XAndroidId", androidId);
				urlConnection.setRequestProperty("XAppId", packageName);
				int responseCode = urlConnection.getResponseCode();
				urlConnection.disconnect();
				Log.d("lol", "reportClick responseCode: " + responseCode);
				listener.onResponse(responseCode == 200);
			} catch (Exception e) {
				Log.d("lol", "reportClick error:", e);
				listener.onResponse(false);
			}
		}).start();
	}
}
