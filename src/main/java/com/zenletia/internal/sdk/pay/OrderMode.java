/*
 * Order modes with numeric codes; parse maps a code back to its mode, returning null when none
 * matches, e.g. parse(2) gives LOCAL.
 */
package com.zenletia.internal.sdk.pay;

public enum OrderMode {
	NONE(0),
	SERVICE(1),
	LOCAL(2);
	public int code;

	OrderMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static OrderMode parse(int code) {
		for (OrderMode s : values()) {
			if (s.getCode() == code) return s;
		}
		return null;
	}
}
