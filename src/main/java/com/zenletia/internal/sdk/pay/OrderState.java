/*
 * Order lifecycle states, each with a local code and a separate service code. parse looks a state
 * up by its code and parseFromServiceCode by its service code, and both return null when nothing
 * matches; for example, parseFromServiceCode(0) gives PAYED while parse(0) gives NONE.
 */
package com.zenletia.internal.sdk.pay;

public enum OrderState {
	NONE(0, 404),
	PENDING(1, 2),
	PAYED(2, 0),
	FINISHED(3, -1),
	FAILED(4, 1);

	public int code;
	public int serviceCode;

	OrderState(int code, int serviceCode) {
		this.code = code;
		this.serviceCode = serviceCode;
	}

	public int getCode() {
		return code;
	}

	public int getServiceCode() {
		return serviceCode;
	}

	public static OrderState parse(int code) {
		for (OrderState s : values()) {
			if (s.getCode() == code) return s;
		}
		return null;
	}

	public static OrderState parseFromServiceCode(int code) {
		for (OrderState s : values()) {
			if (s.getServiceCode() == code) return s;
		}
		return null;
	}
}
