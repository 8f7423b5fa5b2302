/*
 * Public entry point for purchases. getInstance lazily creates a PayController under a class lock,
 * and product lookups go through the ProductRegistry singleton. The abstract callbacks carry
 * progress, pending, success and error reports. Its listeners have the nested PayListener type of
 * com.zenletia.order.task.PayManager, which is imported here, not
 * com.zenletia.sdk.pay.PayListener.
 */
package com.zenletia.sdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.zenletia.internal.sdk.pay.PayController;
import com.zenletia.internal.sdk.pay.ProductType;
import com.zenletia.order.task.PayManager.PayListener;
import com.zenletia.sdk.pay.bean.ProductInfo;

public abstract class PayManager {
	/**
	 * Public and writable so the tests can null it and get a fresh controller.
	 */
	public static PayManager instance;

	public static PayManager getInstance() {
		if (instance == null) {
			synchronized (PayManager.class) {
				if (instance == null) {
					instance = new PayController();
				}
			}
		}
		return instance;
	}

	/**
	 * True when the product with this pay id is the no-ads product.
	 */
	public static boolean isNoAds(String productId) {
		// A pay id with no product gives false rather than throwing; otherwise the product's int
		// type goes through ProductType.parse.
		ProductInfo product = getInstance().getProductByPayId(productId);
		return product != null && ProductType.parse(product.getType()) == ProductType.NO_AD;
	}

	public ProductInfo getProductById(String id) {
		// Both lookups go to the shared registry, so every PayManager sees the same catalogue.
		return ProductRegistry.getInstance().getProductById(id);
	}

	public ProductInfo getProductByPayId(String payId) {
		return ProductRegistry.getInstance().getProductByPayId(payId);
	}

	/**
	 * Listeners receive the same four reports as onSuccess, onError, onProgress and onPending
	 * below.
	 */
	public abstract void addListener(PayListener listener);

	public abstract void removeListener(PayListener listener);

	public abstract void onSuccess(String productId);

	public abstract void onError(String productId, Throwable cause, String errorMsg);

	public abstract void onProgress(String message);

	public abstract void onPending(String productId);

	public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	public abstract void pay(Activity activity, String productId);
}
