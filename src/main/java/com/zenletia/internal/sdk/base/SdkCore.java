/*
 * Central singleton that starts the SDK once and then serves its context, parsed config and
 * preferences. start loads the config asset and registers ActivityTracker. It then creates every
 * lib named in manifest meta-data and orders them so dependencies come first. Finally it runs
 * onCreate on all libs before onInit on any. FeatureRegistry and LoginManagerImpl read and write
 * through getString and putString, so start must precede their use.
 */
package com.zenletia.internal.sdk.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zenletia.lifecycle.ActivityTracker;
import com.zenletia.sdk.base.util.JsonDecoder;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.base.util.MetaData;
import com.zenletia.sdk.base.util.StreamUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's context, config asset and preferences, and its start.
 */
public class SdkCore {
	public static final String CONFIG_ASSET = "zenletia_sdk_config.json";
	/** Manifest meta-data under this prefix name the libs' classes. */
	public static final String LIB_META_PREFIX = "com.zenletia.sdk.lib.";

	public static SdkCore instance;
	public Context context;
	public SharedPreferences preferences;
	public JsonNode config;
	/**
	 * Keyed by getName in manifest order; a second lib with the same name replaces the first but
	 * keeps its position.
	 */
	public final Map<String, BaseSdkLib> libs = new LinkedHashMap<>();

	public static SdkCore getInstance() {
		if (instance == null) {
			synchronized (SdkCore.class) {
				if (instance == null) {
					instance = new SdkCore();
				}
			}
		}
		return instance;
	}

	/**
	 * Runs once: reads the config, sets TIT_API_URL, follows the Application's activities, creates
	 * the libs that the manifest names and runs their onCreate, then their onInit.
	 */
	public synchronized void start(Context context) {
		// Only the first caller's context is used. Keeping the application context means no
		// activity is held.
		if (this.context != null) return;
		this.context = context.getApplicationContext();
		// One private preferences file holds the login and feature values.
		preferences = this.context.getSharedPreferences("zenletia_sdk", Context.MODE_PRIVATE);
		InputStream in = null;
		try {
			in = this.context.getAssets().open(CONFIG_ASSET);
			config = JsonNode.parse(JsonDecoder.decode(new StreamUtils().readText(in)));
		} catch (Exception e) {
			// Any failure to open or parse the asset ends start with this exception.
			throw new IllegalStateException("Can't read " + CONFIG_ASSET, e);
		} finally {
			StreamUtils.close(in);
		}
		SdkConstants.TIT_API_URL = config.get("api_url").asString();
		ActivityTracker.getInstance().register((Application) this.context);

		Bundle meta = MetaData.getAll(this.context);
		// With no meta-data, no libs are created and both loops below do nothing.
		for (String key : meta == null ? new ArrayList<String>() : meta.keySet()) {
			if (!key.startsWith(LIB_META_PREFIX)) continue;
			try {
				// Each value must name a BaseSdkLib subclass with a public no-argument
				// constructor; anything else makes start throw.
				BaseSdkLib lib = (BaseSdkLib) Class.forName(meta.getString(key)).getConstructor().newInstance();
				libs.put(lib.getName(), lib);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Can't create lib " + meta.getString(key), e);
			}
		}
		// Dependencies come before dependents. If libs are A then B and A depends on B, ordered
		// becomes B, A.
		List<BaseSdkLib> ordered = new ArrayList<>();
		for (BaseSdkLib lib : libs.values()) {
			addInOrder(lib, ordered);
		}
		for (BaseSdkLib lib : ordered) {
			lib.onCreate(this.context);
		}
		// Runs only after every onCreate has finished, so onInit may rely on all libs having been
		// created.
		for (BaseSdkLib lib : ordered) {
			lib.onInit(this.context);
		}
	}

	/**
	 * Depth-first walk. A lib already in the list is skipped, and a dependency name with no lib is
	 * ignored.
	 */
	private void addInOrder(BaseSdkLib lib, List<BaseSdkLib> ordered) {
		if (ordered.contains(lib)) return;
		for (String name : lib.dependencies) {
			BaseSdkLib dependency = libs.get(name);
			if (dependency != null) addInOrder(dependency, ordered);
		}
		ordered.add(lib);
	}

	public Context getContext() {
		return context;
	}

	public JsonNode getConfig() {
		return config;
	}

	public String getString(String key) {
		// Null for a key never written; start must have run, since preferences is set there.
		return preferences.getString(key, null);
	}

	public void putString(String key, String value) {
		// apply writes to disk in the background, but getString sees the new value at once.
		preferences.edit().putString(key, value).apply();
	}
}
