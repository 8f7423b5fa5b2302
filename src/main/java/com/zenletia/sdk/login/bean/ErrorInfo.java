/*
 * Carries a login failure's message and, when there is one, its cause; LoginTest builds one with a
 * null Throwable.
 */
package com.zenletia.sdk.login.bean;

public class ErrorInfo {
	public final String msg;
	public final Throwable throwable;

	public ErrorInfo(String msg, Throwable throwable) {
		this.msg = msg;
		this.throwable = throwable;
	}

	public String getMsg() {
		return msg;
	}

	public Throwable getThrowable() {
		return throwable;
	}
}
