/*
 * Wraps an org.json value so lookups can be chained without null checks. A lookup on the wrong
 * kind of node, or on a missing key or index, gives an empty node.
 */
package com.zenletia.sdk.base.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only view of a decoded JSON value. A missing key or index gives an empty node, never null.
 */
public class JsonNode {
	public final Object value;

	public JsonNode(Object value) {
		// Storing JSONObject.NULL as null makes an explicit JSON null and a missing key read the
		// same.
		this.value = value == JSONObject.NULL ? null : value;
	}

	public static JsonNode parse(Object value) {
		return new JsonNode(value);
	}

	public JsonNode get(String key) {
		return new JsonNode(value instanceof JSONObject ? ((JSONObject) value).opt(key) : null);
	}

	public JsonNode get(int index) {
		return new JsonNode(value instanceof JSONArray ? ((JSONArray) value).opt(index) : null);
	}

	/**
	 * Scalars and empty nodes report 0, so a size-bounded loop over them does nothing.
	 */
	public int size() {
		if (value instanceof JSONArray) return ((JSONArray) value).length();
		if (value instanceof JSONObject) return ((JSONObject) value).length();
		return 0;
	}

	public String asString() {
		// Objects and arrays give their JSON text, and the number 5 gives "5".
		return value == null ? null : String.valueOf(value);
	}

	public int asInt(int defaultValue) {
		// Numbers are truncated, so 3.9 gives 3.
		if (value instanceof Number) return ((Number) value).intValue();
		try {
			// Other values go through their text: " 42 " gives 42, while null (text "null"), true
			// or "4.5" fail to parse and return defaultValue.
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
