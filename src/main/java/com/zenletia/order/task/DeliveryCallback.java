/*
 * Handles the pay client's reply to a delivery query for one cached order on behalf of its
 * OrderHandler. A done signal schedules a fresh resume of the same order 10 seconds later and
 * reports it pending. A result is saved, submitted and recovered locally before the handler
 * finishes. An error marks the order FAILED, reports it and submits it.
 */
package com.zenletia.order.task;

import com.zenletia.internal.sdk.pay.OrderInfo;
import com.zenletia.internal.sdk.pay.OrderState;
import com.zenletia.internal.sdk.pay.PayClient;
import com.zenletia.internal.sdk.pay.PayController;
import com.zenletia.internal.sdk.pay.bean.PayOrder;

public class DeliveryCallback implements PayClient.PayCallback {
	public final PayManager.OrderHandler orderHandler;
	public final PayOrder payOrder;

	public DeliveryCallback(PayManager.OrderHandler orderHandler, PayOrder payOrder) {
		this.orderHandler = orderHandler;
		this.payOrder = payOrder;
	}

	@Override
	public void onDone() {
		orderHandler.getOuter().handler.postDelayed(new RetryRunnable(this), 10 * 1000L);
		orderHandler.onPending(payOrder.productId);
	}

	@Override
	public void onResult(OrderInfo info) {
		PayOrderCache.getInstance().updatePayResult(payOrder.id, info);
		PayController.submitOrder(payOrder.id);
		orderHandler.recoverLocalOrder();
		orderHandler.finish();
	}

	@Override
	public void onError(Throwable e, String err) {
		PayOrderCache.getInstance().updatePayState(payOrder.id, OrderState.FAILED.getCode());
		orderHandler.onError(payOrder.productId, e, err);
		PayController.submitOrder(payOrder.id);
	}

}
