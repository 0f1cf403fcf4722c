// Stand-in for Unity's UnityPlayer, not Unity itself: only the static field that the plug-in reads.
// Unity supplies the real class at run time, so the built jar leaves this one out.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/**
	 * Null until a test sets it. Unity sets it itself.
	 */
	public static Activity currentActivity;
}
