/*
 * Receives an order's outcome: the paid PayOrder on success, or a failure message.
 */
package com.zenletia.internal.sdk.pay;

import com.zenletia.internal.sdk.pay.bean.PayOrder;

public interface OrderCallback {
	void onSuccess(PayOrder result);

	void onFailure(String message);
}
