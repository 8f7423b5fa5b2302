/*
 * Gives four outcomes, each keyed by the product sku: a delay while payment is pending, a success,
 * a failure with its cause and message, and a cancel.
 */
package com.zenletia.sdk.pay;

/**
 * The game's view of a purchase.
 */
public interface PayListener {
	void onBuyDelay(String sku);

	void onBuySuccess(String sku);

	void onBuyFailed(String sku, Throwable error, String message);

	void onBuyCanceled(String sku);
}
