/*
 * Per-activity holder of values keyed by int, created and dropped by ActivityTracker.
 */
package com.zenletia.lifecycle;

import android.app.Activity;
import android.util.SparseArray;

/**
 * Values kept for one activity until it is destroyed, under keys from ActivityTracker.getStoreKey().
 */
public class ActivityStore {
	public final Activity activity;
	public final SparseArray<Object> values = new SparseArray<>();

	public ActivityStore(Activity activity) {
		this.activity = activity;
	}

	public Object get(int key) {
		// Null for a key never put.
		return values.get(key);
	}

	public void put(int key, Object value) {
		values.put(key, value);
	}
}
