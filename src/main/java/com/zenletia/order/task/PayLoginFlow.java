/*
 * Starts a purchase for a product id and, when no user is logged in, runs a login first and
 * resumes the purchase from the login callback. startListening must run before pay, because pay
 * does nothing unless attached is true; it also stores the activity later used to resume.
 * pendingProductId links a pay call to the later login outcome: it is set before login and cleared
 * on cancel, logout or resume. A LoadingDialog stays up while PayManager works and is closed by
 * its callbacks.
 */
package com.zenletia.order.task;

import android.app.Activity;
import android.text.TextUtils;

import com.zenletia.internal.sdk.pay.PayController;
import com.zenletia.sdk.base.ui.LoadingDialog;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.login.bean.UserInfo;

public class PayLoginFlow {
    /**
     * Stored by startListening; onLoginSuccess resumes the purchase with this activity, not with
     * the one passed to the first pay call.
     */
    public Activity activity;
    public String pendingProductId;
    /**
     * Each callback acts only while pendingProductId is set, so login events not caused by pay() are
     * ignored.
     */
    public LoginListener loginListener = new LoginCallbackAdapter() {
        @Override
        public void onLogout() {
            PayLoginFlow.this.pendingProductId = null;
        }

        @Override
        public void onLoginCancel() {
            if (!TextUtils.isEmpty(PayLoginFlow.this.pendingProductId)) {
                // The cancelled purchase is reported as an error with a null throwable, keyed by
                // the pending product id.
                com.zenletia.sdk.pay.PayManager.getInstance().onError(PayLoginFlow.this.pendingProductId, null, "cancel login");
                PayLoginFlow.this.pendingProductId = null;
            }
        }

        @Override
        public void onLoginSuccess(UserInfo user) {
            if (!TextUtils.isEmpty(PayLoginFlow.this.pendingProductId)) {
                // pay() clears pendingProductId itself, so the id is copied first.
                String productId = PayLoginFlow.this.pendingProductId;
                PayLoginFlow.this.pay(PayLoginFlow.this.activity, productId);
                PayLoginFlow.this.pendingProductId = null;
            }
        }
    };
    public LoadingDialog loadingDialog;
    /**
     * Keeps the listener from being registered twice, and makes pay a no-op until startListening
     * has run.
     */
    public boolean attached = false;

    public void stopListening() {
        if (this.attached) {
            LoginManager.getInstance().removeListener(this.loginListener);
            this.attached = false;
        }
    }

    public void dismissDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            // Nulling the field means a second callback or a later call finds no dialog and skips
            // dismissal.
            this.loadingDialog = null;
        }
    }

    public void startListening(Activity activity) {
        if (!this.attached) {
            this.attached = true;
            this.activity = activity;
            LoginManager.getInstance().addListener(this.loginListener);
        }
    }

    public void pay(final Activity activity, String productId) {
        if (this.attached) {
            // Cleared first so a stale id from an earlier call cannot cause a resume on the next
            // login event.
            this.pendingProductId = null;
            if (LoginManager.getInstance().isLoggedIn()) {
                String userId = PayController.getUserId();
                int platform = PayController.getPlatform();
                // A dialog left from a previous purchase is closed before the new one replaces it,
                // so only one is showing.
                if (this.loadingDialog != null) {
                    this.loadingDialog.dismiss();
                }

                this.loadingDialog = new LoadingDialog(activity);
                this.loadingDialog.show();
                PayManager.getInstance().startPay(activity, productId, userId, platform, new PayManager.PayListener() {
                    @Override
                    public void onSuccess(String productId) {
                        // All four outcomes close the loading dialog, including a progress update.
                        PayLoginFlow.this.dismissDialog();
                    }

                    @Override
                    public void onError(String productId, Throwable err, String msg) {
                        PayLoginFlow.this.dismissDialog();
                    }

                    @Override
                    public void onProgress(String msg) {
                        PayLoginFlow.this.dismissDialog();
                    }

                    @Override
                    public void onPending(String productId) {
                        PayLoginFlow.this.dismissDialog();
                    }
                });
            } else {
                // Remember the order and resume it once the user has logged in.
                this.pendingProductId = productId;
                LoginManager.getInstance().login(activity);
            }
        }
    }
}
