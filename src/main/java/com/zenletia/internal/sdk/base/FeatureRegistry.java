/*
 * Maps feature names to Feature handles whose on/off value lives in SdkCore's preferences under
 * feature.<name>, as the text true or false.
 */
package com.zenletia.internal.sdk.base;

import java.util.HashMap;
import java.util.Map;

/**
 * Named switches kept in the SDK's preferences, so that a bought feature lasts.
 */
public class FeatureRegistry {
	public static FeatureRegistry instance;
	public final Map<String, Feature> features = new HashMap<>();

	public static FeatureRegistry getInstance() {
		if (instance == null) {
			synchronized (FeatureRegistry.class) {
				if (instance == null) {
					instance = new FeatureRegistry();
				}
			}
		}
		return instance;
	}

	/**
	 * Registering a name again replaces the handle, but the stored value is keyed by name only, so
	 * it is kept.
	 */
	public Feature register(String name) {
		Feature feature = new Feature(name);
		features.put(name, feature);
		return feature;
	}

	/**
	 * Null when no part of the SDK registered the name.
	 */
	public Feature find(String name) {
		return features.get(name);
	}

	public static class Feature {
		public final String name;

		public Feature(String name) {
			this.name = name;
		}

		/**
		 * Anything but the exact text true, including a missing key, reads as off. SdkCore.start
		 * must have run first, because it sets the preferences.
		 */
		public boolean get() {
			return "true".equals(SdkCore.getInstance().getString("feature." + name));
		}

		public void set(boolean enabled) {
			SdkCore.getInstance().putString("feature." + name, String.valueOf(enabled));
		}
	}
}
