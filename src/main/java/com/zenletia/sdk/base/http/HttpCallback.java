/*
 * Receives each request's outcome: exactly one of the two methods is called per send, and only
 * when a callback was set.
 */
package com.zenletia.sdk.base.http;

/**
 * Called on the main thread with the result of HttpRequest.send().
 */
public interface HttpCallback {
	void onSuccess(HttpRequest request, HttpResponse response);

	void onFailure(HttpRequest request, HttpError error);
}
