/*
 * Looks up the product catalogue. getInstance lazily creates a ProductManager, and products can be
 * walked by index from 0 to getProductCount() - 1, or found by id or by pay id.
 */
package com.zenletia.sdk.pay;

import com.zenletia.internal.sdk.pay.ProductManager;
import com.zenletia.sdk.pay.bean.ProductInfo;

public abstract class ProductRegistry {
	/**
	 * Public and writable so the tests can drop it between runs.
	 */
	public static ProductRegistry instance;

	public static ProductRegistry getInstance() {
		if (instance == null) {
			synchronized (ProductRegistry.class) {
				if (instance == null) {
					instance = new ProductManager();
				}
			}
		}
		return instance;
	}

	public abstract int getProductCount();

	public abstract ProductInfo getProductAt(int index);

	public abstract ProductInfo getProductById(String id);

	public abstract ProductInfo getProductByPayId(String payId);
}
