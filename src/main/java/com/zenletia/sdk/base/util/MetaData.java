/*
 * Reads values from the meta-data of the app's own manifest entry through PackageManager with
 * GET_META_DATA.
 */
package com.zenletia.sdk.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaData {
	/**
	 * Reads the application's manifest meta-data; null when the key is absent.
	 */
	public static String getString(Context context, String key) {
		Bundle bundle = getAll(context);
		// The result is null when no meta-data is declared or the package lookup fails.
		// Bundle.getString also returns null for a value stored as another type, such as a numeric
		// meta-data value.
		return bundle == null ? null : bundle.getString(key);
	}

	public static Bundle getAll(Context context) {
		try {
			return context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
