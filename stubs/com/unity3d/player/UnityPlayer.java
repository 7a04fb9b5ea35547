/*
 * Stand-in for the Unity engine, the host that loads this plug-in: it holds the game's Activity and
 * receives UnitySendMessage calls. Not the engine; each message goes to android.util.Log under the
 * tag "Unity" as "object/method: text", where the example prints it and the tests read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String pObject, String pMethod, String pText) {
		Log.i("Unity", pObject + "/" + pMethod + ": " + pText);
	}
}
