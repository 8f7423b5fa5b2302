/*
 * Parsed answer handed to HttpCallback.onSuccess; all fields are set on the worker thread before
 * delivery.
 */
package com.zenletia.sdk.base.http;

import com.zenletia.sdk.base.util.JsonNode;

public class HttpResponse {
	/** The "data" member of the answer. */
	public JsonNode data;
	/** The raw answer text. */
	public String content;
	/** The "msg" member of the answer. */
	public String message;
}
