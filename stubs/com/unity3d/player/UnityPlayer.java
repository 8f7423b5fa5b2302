// Stand-in for the Unity engine's player view. It renders nothing of the game: it shows a plain
// label, records the lifecycle and input calls the activity makes, and keeps and logs each
// UnitySendMessage call (what the game's scripts would receive).
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.InputEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
	public static final List<String> messages = new ArrayList<>();
	public final List<String> events = new ArrayList<>();
	public final IUnityPlayerLifecycleEvents lifecycleEvents;

	public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
		super(context);
		this.lifecycleEvents = lifecycleEvents;
		setBackgroundColor(Color.rgb(20, 40, 80));
		setFocusable(true);
		TextView label = new TextView(context);
		label.setText("Unity player");
		label.setTextColor(Color.WHITE);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/**
	 * Only logs and records the message; the real Unity call delivers it to the named GameObject's
	 * method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String arg) {
		String message = gameObject + "." + method + "(" + arg + ")";
		Log.i("UnityPlayer", "UnitySendMessage " + message);
		messages.add(message);
	}

	public void destroy() {
		events.add("destroy");
	}

	public void resume() {
		events.add("resume");
	}

	public void pause() {
		events.add("pause");
	}

	public void newIntent(Intent intent) {
		events.add("newIntent");
	}

	public void lowMemory() {
		events.add("lowMemory");
	}

	public void configurationChanged(Configuration configuration) {
		events.add("configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		events.add("windowFocusChanged:" + hasFocus);
	}

	/**
	 * Always returns true and only records the event's class name; the real player hands the event
	 * to the engine.
	 */
	public boolean injectEvent(InputEvent event) {
		events.add(event.getClass().getSimpleName());
		return true;
	}
}
