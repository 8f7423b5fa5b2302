/*
 * Read-only view of one order: its number, pay id and token, product, platform, price text and
 * state.
 */
package com.zenletia.internal.sdk.pay;

public interface OrderInfo {
	String getOrderNo();

	String getPayId();

	String getPayToken();

	String getProductId();

	int getPlatform();

	String getPrice();

	OrderState getState();
}
