/*
 * Drives one stored pay order at a time through a server round trip. execute() loads the order for
 * taskId from PayOrderCache, and startTask() picks the next step from the order's fields: create a
 * server order, sync the pay state, or report local delivery. Each step is an ApiCall whose
 * success updates the cache and the in-memory order, then re-enters startTask() or completes, so
 * the steps chain until nothing is left. A failure drops the order and runs execute() again a
 * minute later, with per-task and per-order counters capping repeats. Once done is set, every
 * entry point returns early and the callback is posted once.
 */
package com.zenletia.order.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.pay.OrderMode;
import com.zenletia.internal.sdk.pay.OrderState;
import com.zenletia.internal.sdk.pay.PendingOrderManager;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.pay.PayManager;

public class PayOrderTask {

    public Context context;
    public long taskId;
    /**
     * The order being worked on; null means idle. startTask and scheduleRelease compare against it
     * so that results for an order already dropped are ignored.
     */
    public PayOrder currentOrder;
    public Handler handler;
    /**
     * Set by execute() while an order is in flight; complete() checks it to start over instead of
     * finishing.
     */
    public boolean rerunRequested = false;
    public boolean done;
    /**
     * Counts failures across every order this task handles, in steps of five; see
     * exceedsRetryLimit.
     */
    public int failCount;
    public Runnable callback;
    public Logger logger = new Logger("OrderTask");

    public PayOrderTask(Context context, long taskId) {
        this.context = context;
        this.taskId = taskId;
        // new Handler() binds to the Looper of the constructing thread, so the task must be built
        // on a thread with a Looper, and all retries, delays and the callback run there.
        this.handler = new Handler();
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void complete() {
        if (done) {
            return;
        }
        // If execute() was called while an order was in flight, the order is let go and execute()
        // runs again here instead of setting done.
        if (rerunRequested) {
            rerunRequested = false;
            currentOrder = null;
            execute();
        } else {
            // done is terminal; nothing in this class resets it.
            done = true;
            if (callback != null) {
                // postAtFrontOfQueue runs the callback ahead of messages already queued on the
                // handler's thread.
                handler.postAtFrontOfQueue(callback);
            }
        }
    }

    public void execute() {
        if (done) {
            return;
        }
        if (currentOrder == null) {
            // Cleared before loading, since a fresh load already covers any rerun request.
            rerunRequested = false;
            currentOrder = PayOrderCache.getInstance().queryOrder(taskId);
            if (currentOrder == null) {
                // No stored order for this task, so the task finishes at once.
                complete();
            } else {
                startTask(currentOrder);
            }
        } else {
            // An order is in flight, so this only marks the request; complete() reruns execute()
            // when that order ends.
            rerunRequested = true;
        }
    }

    // Sends a request, retrying up to five times 800 ms apart before reporting failure.
    public abstract static class ApiCall {
        public Handler handler;
        /**
         * Blocks a second send while a request is in flight on the same object.
         */
        public boolean running = false;
        public int attempt = 0;
        public JsonNode data;

        public ApiCall(Handler handler) {
            this.handler = handler;
        }

        public void sendWithRetry() {
            if (running) {
                return;
            }
            running = true;
            // Counted before each send and never reset. Failures on attempts one to five post a
            // retry, and the failure on attempt six reaches onFailure, so there are at most six
            // sends.
            attempt++;
            HttpRequest api = buildRequest();
            api.callback(new HttpCallback() {
                @Override
                public void onSuccess(HttpRequest request, HttpResponse response) {
                    running = false;
                    // onResponse runs before onSuccess so that subclasses can read fields parsed
                    // from data.
                    onResponse(response);
                    ApiCall.this.onSuccess(response);
                }

                @Override
                public void onFailure(HttpRequest request, HttpError error) {
                    running = false;
                    if (attempt > 5) {
                        ApiCall.this.onFailure(error);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendWithRetry();
                            }
                        }, 800L);
                    }
                }
            });
            api.send();
        }

        public void onResponse(HttpResponse response) {
            this.data = response.data;
        }

        public abstract HttpRequest buildRequest();
        public abstract void onSuccess(HttpResponse response);
        public abstract void onFailure(HttpError error);
    }

    private void startTask(final PayOrder order) {
        if (done) {
            return;
        }
        // Drops calls for an order that is no longer current, such as a late success after
        // scheduleRelease or a rerun has replaced it.
        if (order != currentOrder) {
            return;
        }
        // No server order id yet, so one is created first; createOrder's success re-enters here
        // with the id set.
        if (TextUtils.isEmpty(order.serviceOrderId)) {
            createOrder(order);
        } else {
            OrderState payState = OrderState.parse(order.payState);
            OrderState serviceState = OrderState.parse(order.servicePayState);
            if (payState != null && serviceState != null) {
                // Only a finished payment goes on; any other parsed state ends the task.
                if (payState == OrderState.FINISHED) {
                    // The server already has the same state, so delivery is reported only while
                    // the order is still marked LOCAL; otherwise nothing remains to do.
                    if (payState == serviceState) {
                        OrderMode deliveryState = OrderMode.parse(order.deliveryState);
                        if (deliveryState == OrderMode.LOCAL) {
                            notifyDelivery(order);
                        } else {
                            logger.warn(String.format("[%s] startTask: ignore pay order %s", taskId, order.id));
                            complete();
                        }
                    } else {
                        // The server state differs, so it is pushed; on success servicePayState is
                        // copied from payState and re-entry reaches the delivery branch.
                        notifyServiceSync(order);
                    }
                } else {
                    logger.warn(String.format("[%s] startTask: need finished pay state|%s", taskId, payState));
                    complete();
                }
            } else {
                // One of the two states failed to parse, so the order cannot be routed and the
                // task ends.
                logger.error(String.format("[%s] startTask: invalid pay state [id=%s,%s,(service)%s]", taskId, order.id, order.payState, order.servicePayState));
                complete();
            }
        }
    }

    // Drops the current order and fetches the next one after a minute.
    private void scheduleRelease(PayOrder order) {
        if (done) {
            return;
        }
        if (currentOrder == null) {
            return;
        }
        if (order != currentOrder) {
            return;
        }
        // Clearing first makes late results for this order fail the check in startTask, and lets
        // an execute() call made before the delay start at once.
        currentOrder = null;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        }, 60000L);
    }

    private boolean exceedsRetryLimit(PayOrder order) {
        // Each counted failure adds five to both counters. From zero, failCount goes 5, 10, 15, so
        // the check first trips after the third counted failure in this task.
        if (failCount > 10) {
            return true;
        }
        // apiRequestCount is stored per order, so it keeps growing across tasks; from zero it
        // passes 100 after 21 counted failures (105).
        return order.apiRequestCount > 100;
    }

    private void countApiRequest(PayOrder order) {
        order.apiRequestCount += 5;
        failCount += 5;
        // Persisting the count lets the per-order limit hold after this task ends.
        PayOrderCache.getInstance().updateApiRequestCount(order.id, order.apiRequestCount);
    }

    private void createOrder(final PayOrder order) {
        logger.info(String.format("[%s] createOrder...", taskId));
        ApiCall call = new ApiCall(handler) {
            // Filled by onResponse from the reply's order_id before onSuccess reads it.
            public String orderId;

            @Override
            public void onSuccess(HttpResponse response) {
                logger.info(String.format("[%s] createOrder.success: %s", taskId, response.content));
                // The id is written to the cache and to the in-memory order before re-entry, so
                // startTask now takes the state branches.
                PayOrderCache.getInstance().updateServiceOrderId(order.id, orderId);
                order.serviceOrderId = orderId;
                PendingOrderManager.getInstance().settleOrder("CreateOrder", order);
                startTask(order);
            }

            @Override
            public void onFailure(HttpError error) {
                logger.error(String.format("[%s] createOrder.failed: %s", taskId, error.message));
                PendingOrderManager.getInstance().settleOrder("CreateOrder", order.id, error.code);
                // Creation failures are not counted toward either limit, unlike the other two
                // steps, so only the one-minute delay spaces out further attempts.
                scheduleRelease(order);
            }

            @Override
            public HttpRequest buildRequest() {
                return HttpClient.getInstance().newRequest().url(SdkConstants.TIT_API_URL)
                        .post().param("func", "PlaceOrderNew")
                        .param("goods_id", order.serviceProductId)
                        .param("pid", order.pid)
                        .param("plat_type", order.pidType);
            }

            @Override
            public void onResponse(HttpResponse response) {
                super.onResponse(response);
                orderId = data.get("order_id").asString();
            }
        };
        call.sendWithRetry();
    }

    private void notifyServiceSync(final PayOrder order) {
        // Checked before each send, so once a limit is passed the task completes without another
        // request.
        if (exceedsRetryLimit(order)) {
            complete();
            return;
        }
        logger.info(String.format("[%s] notifyServiceSync...", taskId));
        ApiCall call = new ApiCall(handler) {
            @Override
            public void onSuccess(HttpResponse response) {
                logger.info(String.format("[%s] notifyServiceSync.success: %s", taskId, response.content));
                PayOrderCache.getInstance().updateServicePayState(order.id, order.payState);
                order.servicePayState = order.payState;
                startTask(order);
            }

            @Override
            public void onFailure(HttpError error) {
                logger.error(String.format("[%s] notifyServiceSync.failed: %s", taskId, error.message));
                // Only failures without a cause are counted; those with a cause just reschedule.
                if (error.cause == null) {
                    countApiRequest(order);
                }
                scheduleRelease(order);
            }

            @Override
            public HttpRequest buildRequest() {
                return HttpClient.getInstance().newRequest().url(SdkConstants.TIT_API_URL)
                        .post().param("func", "Pay")
                        .param("is_ad", PayManager.isNoAds(order.productId) ? 1L : 0L)
                        .param("pay_type", order.productType)
                        .param("product_id", order.serviceProductId)
                        .param("purchase_token", order.payToken)
                        .param("pid", order.pid)
                        .param("plat_type", order.pidType)
                        .param("order_id", order.serviceOrderId)
                        .param("pay_plat", order.payPlatform);
            }
        };
        call.sendWithRetry();
    }

    private void notifyDelivery(final PayOrder order) {
        if (exceedsRetryLimit(order)) {
            complete();
            return;
        }
        logger.info(String.format("[%s] notifyServiceDelivery...", taskId));
        ApiCall call = new ApiCall(handler) {
            @Override
            public void onSuccess(HttpResponse response) {
                logger.info(String.format("[%s] notifyServiceDelivery.success: %s", taskId, response.message));
                // Marking SERVICE keeps later runs from reporting delivery again, since startTask
                // only reports LOCAL orders.
                order.deliveryState = OrderMode.SERVICE.getCode();
                PayOrderCache.getInstance().updateDeliveryState(order.id, order.deliveryState);
                // This is the last step for the order; completing ends the task unless a rerun was
                // requested.
                complete();
            }

            @Override
            public void onFailure(HttpError error) {
                logger.error(String.format("[%s] notifyServiceDelivery.failed: %s", taskId, error.message));
                if (error.cause == null) {
                    // The same counting rule as the sync step applies, so both steps share
                    // failCount and the order's stored count.
                    countApiRequest(order);
                }
                scheduleRelease(order);
            }

            @Override
            public HttpRequest buildRequest() {
                return HttpClient.getInstance().newRequest().url(SdkConstants.TIT_API_URL)
                        .post().param("func", "Props")
                        .param("is_ad", PayManager.isNoAds(order.productId) ? 1L : 0L)
                        .param("pay_type", order.productType)
                        .param("pid", order.pid)
                        .param("plat_type", order.pidType)
                        .param("order_id", order.serviceOrderId)
                        .param("product_id", order.serviceProductId)
                        .param("pay_id", order.productId)
                        .param("purchase_token", order.payToken)
                        .param("pay_plat", order.payPlatform);
            }
        };
        call.sendWithRetry();
    }
}
