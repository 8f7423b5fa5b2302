/*
 * Singleton Handler bound to the main looper; HttpRequest uses it to move callbacks onto the main
 * thread.
 */
package com.zenletia.internal.sdk.base;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper.
 */
public class MainHandler extends Handler {
	public static MainHandler instance;

	/**
	 * Bound to the main looper whatever thread constructs it, so the first getInstance may safely
	 * come from a worker thread, as HttpRequest.deliver does.
	 */
	public MainHandler() {
		super(Looper.getMainLooper());
	}

	public static MainHandler getInstance() {
		if (instance == null) {
			synchronized (MainHandler.class) {
				if (instance == null) {
					instance = new MainHandler();
				}
			}
		}
		return instance;
	}
}
