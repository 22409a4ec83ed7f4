/*
 * Device facts that RemoteService sends as request headers: the Android id and the time zone.
 */
package com.jalnodex.floatnotification.utils;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.TimeZone;

public class DeviceUtils {

	public static String getAndroidId(ContentResolver contentResolver) {
		return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
	}

	/**
	 * The id of the device's default time zone, such as "Europe/Berlin".
	 */
	public static String getTimezone() {
		return TimeZone.getDefault().getID();
	}
}
