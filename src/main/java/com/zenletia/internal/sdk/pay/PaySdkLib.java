/*
 * Declares the pay module to the SDK under the name pay, with the login and base libs as
 * dependencies. onCreate sets the controller's store key, binds its context and registers and
 * migrates the order cache; onInit loads the product list and then initialises the pay client.
 */
package com.zenletia.internal.sdk.pay;

import android.content.Context;

import com.zenletia.internal.sdk.base.BaseSdkLib;
import com.zenletia.lifecycle.ActivityTracker;
import com.zenletia.order.task.PayOrderCache;
import com.zenletia.sdk.base.module.ModuleRegistry;
import com.zenletia.sdk.pay.PayManager;
import com.zenletia.sdk.pay.ProductRegistry;

public class PaySdkLib extends BaseSdkLib {
    public PaySdkLib() {
        super("1.2.2.3");
        addDependency("login");
        addDependency("base");
    }

    @Override
    public String getName() {
        return "pay";
    }

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        PayController pc = (PayController) PayManager.getInstance();
        // The store key is set before binding, so per-activity flows are stored under it from the
        // start.
        pc.storeKey = ActivityTracker.getInstance().getStoreKey();
        pc.bindContextIfNeeded(context);
        ModuleRegistry.getInstance().register(PayOrderCache.getInstance());
        PayOrderCache.getInstance().migrateLegacyDatabase(context);
    }

    @Override
    public void onInit(Context context) {
        ProductManager pm = (ProductManager) ProductRegistry.getInstance();
        // Products are loaded before the client is initialised, in this order on each onInit.
        pm.loadProducts(context);
        PayController pc = (PayController) PayManager.getInstance();
        pc.initClient(context);
    }
}
