/*
 * SdkCore.start registers this as the Application's lifecycle callback. It gives each activity an
 * ActivityStore on first need and passes that store to every LifecycleListener on start, stop and
 * destroy. Listeners share values for one activity through the store, under int keys from
 * getStoreKey. The store is removed once destroy has been delivered.
 */
package com.zenletia.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Follows the Application's activities and hands their started, stopped and destroyed events to
 * the registered listeners.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	public static ActivityTracker instance;
	public final List<LifecycleListener> listeners = new ArrayList<>();
	/**
	 * One store per activity, created lazily by getStore.
	 */
	public final WeakHashMap<Activity, ActivityStore> stores = new WeakHashMap<>();
	/**
	 * The last key handed out; the first getStoreKey returns 1.
	 */
	public int lastKey;

	public static ActivityTracker getInstance() {
		if (instance == null) {
			synchronized (ActivityTracker.class) {
				if (instance == null) {
					instance = new ActivityTracker();
				}
			}
		}
		return instance;
	}

	public void register(Application application) {
		application.registerActivityLifecycleCallbacks(this);
	}

	public void registerLifecycle(LifecycleListener listener) {
		listeners.add(listener);
	}

	public int getStoreKey() {
		// Each call returns a new key, so listeners that each take one never collide; keys are
		// shared by all activities' stores.
		return ++lastKey;
	}

	/**
	 * Creates a store for an activity not seen before, so callers never get null.
	 */
	public ActivityStore getStore(Activity activity) {
		ActivityStore store = stores.get(activity);
		if (store == null) {
			store = new ActivityStore(activity);
			stores.put(activity, store);
		}
		return store;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Iterates over a copy, so a listener may register another during a callback; the new one
		// is reached from the next event on.
		for (LifecycleListener listener : new ArrayList<>(listeners)) {
			listener.onStart(getStore(activity));
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		for (LifecycleListener listener : new ArrayList<>(listeners)) {
			listener.onStop(getStore(activity));
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Fetched before notifying so every listener gets the same store. It is then removed, so a
		// later getStore for that activity starts empty.
		ActivityStore store = getStore(activity);
		for (LifecycleListener listener : new ArrayList<>(listeners)) {
			listener.onDestroy(store);
		}
		stores.remove(activity);
	}

	/**
	 * Creation, resume, pause and state saving are not forwarded to listeners.
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
