/*
 * The value passed to HttpCallback.onFailure. code holds the server's code as text and is null
 * when an exception occurred. message is the server's msg or the exception's message.
 */
package com.zenletia.sdk.base.http;

/**
 * A server answer with a code other than 0 (cause null), or a network or parse failure (cause set).
 */
public class HttpError {
	public String code;
	public String message;
	public Throwable cause;

	public HttpError(String code, String message, Throwable cause) {
		this.code = code;
		this.message = message;
		this.cause = cause;
	}
}
