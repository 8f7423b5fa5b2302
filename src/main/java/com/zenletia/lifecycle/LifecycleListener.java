/*
 * Base for ActivityTracker listeners; each hook does nothing unless overridden, so a subclass
 * overrides only the events it needs.
 */
package com.zenletia.lifecycle;

/**
 * Receives the started, stopped and destroyed activities that ActivityTracker sees.
 */
public abstract class LifecycleListener {
	public void onStart(ActivityStore store) {
	}

	public void onStop(ActivityStore store) {
	}

	public void onDestroy(ActivityStore store) {
	}
}
