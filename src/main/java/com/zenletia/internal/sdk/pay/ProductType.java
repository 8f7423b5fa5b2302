/*
 * Product kinds with numeric codes; parse maps a code back to its type, returning null when none
 * matches, e.g. parse(3) gives SUBS.
 */
package com.zenletia.internal.sdk.pay;

public enum ProductType {
	NO_AD(1),
	IN_BUY(2),
	SUBS(3);
	public int code;

	ProductType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}


	public static ProductType parse(int code) {
		for (ProductType p : values()) {
			if (p.getCode() == code) return p;
		}
		return null;
	}
}
