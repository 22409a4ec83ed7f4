package com.jalnodex.floatnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import java.util.Collections;

/** Puts the app's process in the background, as it is when an alarm or a push comes in. */
final class Background {
	static void enter(Context context) {
		RunningAppProcessInfo process = new RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
	}
}
