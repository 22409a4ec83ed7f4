/*
 * Stand-in for Unity's UnityPlayerActivity, the game's activity that the plug-in opens by name. Like
 * Unity's, it makes itself UnityPlayer.currentActivity when it is created; it runs no game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
