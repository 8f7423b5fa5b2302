/*
 * Reads only the first JSON value in the text with JSONTokener; empty or malformed input throws
 * JSONException.
 */
package com.zenletia.sdk.base.util;

import org.json.JSONException;
import org.json.JSONTokener;

public class JsonDecoder {
	/**
	 * Turns JSON text into a JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL.
	 */
	public static Object decode(String text) throws JSONException {
		return new JSONTokener(text).nextValue();
	}
}
