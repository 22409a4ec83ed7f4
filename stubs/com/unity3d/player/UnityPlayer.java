/*
 * Stand-in for Unity's UnityPlayer, the host engine's class: it holds only the activity that the
 * plug-in's no-context calls use. Unity sets it; here UnityPlayerActivity does.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
