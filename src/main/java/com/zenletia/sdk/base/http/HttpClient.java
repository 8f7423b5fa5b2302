/*
 * Shared owner of the thread pool every HttpRequest.send runs on, and the factory for new
 * requests.
 */
package com.zenletia.sdk.base.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClient {
	public static HttpClient instance;
	/**
	 * A cached pool starts a thread per concurrent request and reuses idle ones, so sends never
	 * wait behind each other.
	 */
	public final ExecutorService executor = Executors.newCachedThreadPool();

	public static HttpClient getInstance() {
		if (instance == null) {
			synchronized (HttpClient.class) {
				if (instance == null) {
					instance = new HttpClient();
				}
			}
		}
		return instance;
	}

	public HttpRequest newRequest() {
		return new HttpRequest(this);
	}
}
