/*
 * Tells whether the device runs MIUI, which reports its version in the system property
 * ro.miui.ui.version.name. SystemProperties is not public API, so it is reached by reflection, and a
 * failure to read it counts as not MIUI.
 */
package com.jalnodex.floatnotification.utils;

import android.text.TextUtils;

public class MIUIUtils {

	private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";

	public static boolean isMiUi() {
		try {
			Object version = Class.forName("android.os.SystemProperties")
					.getMethod("get", String.class).invoke(null, KEY_MIUI_VERSION_NAME);
			return !TextUtils.isEmpty((String) version);
		} catch (Exception e) {
			return false;
		}
	}
}
