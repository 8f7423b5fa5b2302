/*
 * Each SDK lib extends this class. SdkCore creates it through a public no-argument constructor,
 * keys it by getName, and orders it by the names in dependencies.
 */
package com.zenletia.internal.sdk.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of the SDK named in the manifest. The SDK runs every lib's onCreate, then every lib's
 * onInit, a lib after the libs it depends on where those are present.
 */
public abstract class BaseSdkLib {
	public final String version;
	public final List<String> dependencies = new ArrayList<>();

	public BaseSdkLib(String version) {
		this.version = version;
	}

	/**
	 * Takes another lib's getName value; a name with no lib present is skipped when ordering.
	 */
	public void addDependency(String name) {
		dependencies.add(name);
	}

	public abstract String getName();

	public void onCreate(Context context) {
	}

	public void onInit(Context context) {
	}
}
