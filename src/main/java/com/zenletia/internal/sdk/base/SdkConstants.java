/*
 * Holds TIT_API_URL, which stays null until SdkCore.start runs.
 */
package com.zenletia.internal.sdk.base;

public class SdkConstants {
	/**
	 * The game server's address: the config's api_url, set when the SDK starts.
	 */
	public static String TIT_API_URL;
}
