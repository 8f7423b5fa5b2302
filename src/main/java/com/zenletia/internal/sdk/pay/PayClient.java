/*
 * Contract for a payment backend: it is initialised with a context and reports readiness through a
 * Runnable. It starts payment for a local order id, queries orders by order number and pay id,
 * takes activity results, and pushes orders it reports on its own to a PassivePayListener.
 */
package com.zenletia.internal.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Payment backend driven by PayController and the order PayManager.
 */
public interface PayClient {
    public interface PayCallback {
        void onResult(OrderInfo orderInfo);

        void onError(Throwable cause, String message);

        void onDone();
    }

    public interface PassivePayListener {
        void onPassivePays(List<OrderInfo> orderInfos);
    }

    /**
     * PayController registers its passive listener through this setter and hands the reported
     * orders to the order PayManager.
     */
    void setPassiveListener(PassivePayListener listener);

    void init(Context context);

    void setListener(PassivePayListener listener);

    void setReadyCallback(Runnable runnable);

    int getState();


    /**
     * Takes the local order id together with the product's pay id and type; the outcome arrives
     * through the given PayCallback.
     */
    void pay(Activity activity, long orderId, ProductType productType, String payId, PayCallback callback);

    void queryOrder(String orderNo, String payId, PayCallback callback);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);
}
