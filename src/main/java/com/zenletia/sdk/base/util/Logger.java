/*
 * Sends messages at info, debug, warn and error level to android.util.Log under the tag fixed at
 * construction; the overloads that take a Throwable let Log append its stack trace.
 */
package com.zenletia.sdk.base.util;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag.
 */
public class Logger {
	public final String tag;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void info(String msg) {
		Log.i(tag, msg);
	}

	public void debug(String msg) {
		Log.d(tag, msg);
	}

	public void warn(String msg) {
		Log.w(tag, msg);
	}

	public void warn(String msg, Throwable e) {
		Log.w(tag, msg, e);
	}

	public void error(String msg) {
		Log.e(tag, msg);
	}

	public void error(String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
