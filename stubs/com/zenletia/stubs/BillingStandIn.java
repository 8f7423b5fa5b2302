// Stand-in for the store's billing service, the only PayClient here. It answers unpaid unless a
// test's own call (answer) sets the state its purchases get. It keeps the purchases it made,
// reports them to setListener, and finishes them in queryOrder.
package com.zenletia.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenletia.internal.sdk.base.MainHandler;
import com.zenletia.internal.sdk.pay.OrderInfo;
import com.zenletia.internal.sdk.pay.OrderState;
import com.zenletia.internal.sdk.pay.PayClient;
import com.zenletia.internal.sdk.pay.PayClientProvider;
import com.zenletia.internal.sdk.pay.ProductType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingStandIn implements PayClient, PayClientProvider {
	/** The pay platform code this client reports. */
	public static final int PLATFORM = 1;
	/** Null: unpaid. */
	public OrderState answer;
	public final List<Purchase> purchases = new ArrayList<>();
	public PassivePayListener passiveListener;
	public Runnable readyCallback;
	public int lastRequestCode = -1;

	public static class Purchase implements OrderInfo {
		public final String orderNo;
		public final String payId;
		public final String token;
		public final String productId;
		public OrderState state;

		public Purchase(int number, String productId, OrderState state) {
			this.orderNo = "GPA." + number;
			this.payId = "purchase-" + number;
			this.token = "token-" + number;
			this.productId = productId;
			this.state = state;
		}

		@Override
		public String getOrderNo() {
			return orderNo;
		}

		@Override
		public String getPayId() {
			return payId;
		}

		@Override
		public String getPayToken() {
			return token;
		}

		@Override
		public String getProductId() {
			return productId;
		}

		@Override
		public int getPlatform() {
			return PLATFORM;
		}

		@Override
		public String getPrice() {
			return null;
		}

		@Override
		public OrderState getState() {
			return state;
		}
	}

	/** A test's own call: the state that the next purchases get (null: unpaid). */
	public void answer(OrderState state) {
		answer = state;
	}

	/** A test's own call: a purchase made outside the app, reported to the passive listener. */
	public Purchase purchaseElsewhere(String productId) {
		Purchase purchase = new Purchase(purchases.size() + 1, productId, OrderState.PAYED);
		purchases.add(purchase);
		passiveListener.onPassivePays(Collections.<OrderInfo>singletonList(purchase));
		return purchase;
	}

	@Override
	public PayClient getPayClient() {
		return this;
	}

	@Override
	public void setPassiveListener(PassivePayListener listener) {
		passiveListener = listener;
	}

	@Override
	public void init(Context context) {
		if (readyCallback != null) MainHandler.getInstance().post(readyCallback);
	}

	/** Reports the purchases not yet finished. */
	@Override
	public void setListener(final PassivePayListener listener) {
		final List<OrderInfo> open = new ArrayList<>();
		for (Purchase purchase : purchases) {
			if (purchase.state != OrderState.FINISHED) open.add(purchase);
		}
		MainHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				listener.onPassivePays(open);
			}
		});
	}

	@Override
	public void setReadyCallback(Runnable runnable) {
		readyCallback = runnable;
	}

	@Override
	public int getState() {
		return PLATFORM;
	}

	@Override
	public void pay(Activity activity, long orderId, ProductType productType, String payId, PayCallback callback) {
		// Answers at once, on the caller's thread, with no store screen: a null answer fails with
		// "Not paid", and otherwise the new purchase is numbered by list size (the first is 1,
		// "purchase-1") and gets the state that was set.
		if (answer == null) {
			callback.onError(null, "Not paid");
			return;
		}
		Purchase purchase = new Purchase(purchases.size() + 1, payId, answer);
		purchases.add(purchase);
		callback.onResult(purchase);
	}

	/** Finishes a paid purchase; one it doesn't know or that is still pending has no result yet. */
	@Override
	public void queryOrder(String orderNo, String payId, PayCallback callback) {
		for (Purchase purchase : purchases) {
			if ((purchase.payId.equals(orderNo) || purchase.orderNo.equals(orderNo)) && purchase.state != OrderState.PENDING) {
				purchase.state = OrderState.FINISHED;
				callback.onResult(purchase);
				return;
			}
		}
		callback.onDone();
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		lastRequestCode = requestCode;
	}
}
