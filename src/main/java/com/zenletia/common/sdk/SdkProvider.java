/*
 * Hands out SdkApi objects: create starts SdkCore on first use and binds a fresh SdkApi to the
 * given activity.
 */
package com.zenletia.common.sdk;

import android.app.Activity;

import com.zenletia.internal.sdk.base.SdkCore;

public class SdkProvider {
	public static SdkProvider instance;

	public static SdkProvider getInstance() {
		if (instance == null) {
			synchronized (SdkProvider.class) {
				if (instance == null) {
					instance = new SdkProvider();
				}
			}
		}
		return instance;
	}

	/**
	 * The first call starts the SDK.
	 */
	public SdkApi create(Activity activity) {
		SdkCore.getInstance().start(activity);
		// A new SdkApi on every call; SdkCore.start returns early once started, so later calls
		// don't restart the SDK.
		return new SdkApi(activity);
	}
}
