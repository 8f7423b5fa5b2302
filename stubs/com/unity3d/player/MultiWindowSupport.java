// Stand-in for the Unity engine's MultiWindowSupport: a resizable window is one in multi-window
// mode.
package com.unity3d.player;

import android.app.Activity;

public class MultiWindowSupport {
	public static boolean getAllowResizableWindow(Activity activity) {
		return activity.isInMultiWindowMode();
	}
}
