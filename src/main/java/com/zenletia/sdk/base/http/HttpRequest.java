/*
 * Fluent request object: url, post and param fill it in, and callback sets the receiver. send runs
 * fetch on HttpClient's pool, parses the answer, and hands the result to deliver, which posts to
 * the main thread through MainHandler. Params become one form-encoded string sent only as a POST
 * body; a GET carries only what is already in url.
 */
package com.zenletia.sdk.base.http;

import com.zenletia.internal.sdk.base.MainHandler;
import com.zenletia.sdk.base.util.JsonDecoder;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.base.util.StreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builder for one request to the game server: form-encoded params, a JSON answer
 * {"code":0,"msg":"…","data":{…}}.
 */
public class HttpRequest {
	public final HttpClient client;
	public String url;
	public String method = "GET";
	/**
	 * URL-encoded pairs joined by &: param("a", "x y") then param("b", 2) gives a=x+y&b=2.
	 */
	public final StringBuilder params = new StringBuilder();
	public HttpCallback callback;

	HttpRequest(HttpClient client) {
		this.client = client;
	}

	public HttpRequest url(String url) {
		this.url = url;
		return this;
	}

	public HttpRequest post() {
		this.method = "POST";
		return this;
	}

	/**
	 * A null value is left out.
	 */
	public HttpRequest param(String name, String value) {
		if (value != null) {
			// & goes only between pairs, so the first pair has no separator before it.
			if (params.length() > 0) params.append('&');
			try {
				params.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				// The Java platform always supports UTF-8, so this branch is not reached.
				throw new IllegalStateException(e);
			}
		}
		return this;
	}

	public HttpRequest param(String name, long value) {
		return param(name, String.valueOf(value));
	}

	public HttpRequest param(String name, int value) {
		return param(name, String.valueOf(value));
	}

	public HttpRequest callback(HttpCallback callback) {
		this.callback = callback;
		return this;
	}

	/**
	 * Sends on a background thread and calls back on the main thread.
	 */
	public void send() {
		client.executor.execute(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = null;
				HttpError error;
				try {
					response = new HttpResponse();
					response.content = fetch();
					// Any exception from fetch or from parsing lands in the catch below as an
					// error with cause set.
					JsonNode root = JsonNode.parse(JsonDecoder.decode(response.content));
					response.data = root.get("data");
					response.message = root.get("msg").asString();
					// code is compared as text. A code that reads as "0" gives no error;
					// {"code":1001,...} gives HttpError("1001", msg, null).
					String code = root.get("code").asString();
					error = "0".equals(code) ? null : new HttpError(code, response.message, null);
				} catch (Exception e) {
					// A null code marks a transport or parse failure. String.valueOf turns a
					// missing exception message into the text null.
					error = new HttpError(null, String.valueOf(e.getMessage()), e);
				}
				// Both paths end here, so every send with a callback calls back exactly once.
				deliver(response, error);
			}
		});
	}

	private String fetch() throws java.io.IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			// 15 s each for connect and read; a timeout is an IOException and so becomes an
			// HttpError.
			connection.setReadTimeout(15000);
			if ("POST".equals(method)) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(params.toString().getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// For a status of 400 or above, getInputStream throws, so such an answer never reaches
			// the JSON parser.
			InputStream in = connection.getInputStream();
			try {
				return new StreamUtils().readText(in);
			} finally {
				StreamUtils.close(in);
			}
		} finally {
			connection.disconnect();
		}
	}

	private void deliver(final HttpResponse response, final HttpError error) {
		// Without a callback the result is dropped and nothing is posted.
		if (callback == null) return;
		MainHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					callback.onSuccess(HttpRequest.this, response);
				} else {
					callback.onFailure(HttpRequest.this, error);
				}
			}
		});
	}
}
