/*
 * When run, resumes the order held by the given DeliveryCallback through PayManager, passing the
 * listener the handler holds at run time rather than at scheduling time.
 */
package com.zenletia.order.task;

public class RetryRunnable implements Runnable {
	public final DeliveryCallback deliveryCallback;

	public RetryRunnable(DeliveryCallback deliveryCallback) {
		this.deliveryCallback = deliveryCallback;
	}

	@Override
	public void run() {
		PayManager.OrderHandler orderHandler = deliveryCallback.orderHandler;
		orderHandler.getOuter().resumeOrder(deliveryCallback.payOrder.id, orderHandler.listener);
	}
}
