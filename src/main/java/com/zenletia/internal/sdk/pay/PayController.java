/*
 * Connects the app-facing pay API to a pluggable PayClient and the order-task PayManager, and
 * decides when queued order ids reach OrderService. bindContextIfNeeded stores the application
 * context, turns on deferral and registers activity lifecycle callbacks. initClient then takes the
 * client from the provider given to attachClient, wires passive-pay, ready and login listeners,
 * and initialises the order PayManager with a listener that relays results to this controller's
 * listeners. Activity start and stop counting switches deferOrders: while it is on, submitOrder
 * queues ids in pendingOrderIds, and startOrderService later sends them as one batch.
 */
package com.zenletia.internal.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.base.MainHandler;
import com.zenletia.lifecycle.ActivityStore;
import com.zenletia.lifecycle.ActivityTracker;
import com.zenletia.lifecycle.LifecycleListener;
import com.zenletia.order.task.PayLoginFlow;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.order.task.PayManager.PayListener;
import com.zenletia.sdk.pay.PayManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PayController extends PayManager {

	/**
	 * Set from the logged-in user and reset to 1 on logout; the success relay passes it to
	 * LoginManager.matchesUser.
	 */
	public int platform;
	public String userId;
	/**
	 * Key under which each activity's PayLoginFlow is kept in that activity's ActivityStore;
	 * PaySdkLib assigns it.
	 */
	public int storeKey;
	public Context context;
	public PayClientProvider clientProvider;
	/**
	 * True from bindContextIfNeeded until the first activity start, and again whenever the
	 * started-activity count drops to zero; while true, submitOrder queues ids instead of starting
	 * OrderService.
	 */
	public boolean deferOrders;
	public boolean initialized = false;
	public LinkedList<PayListener> listeners;
	/**
	 * Created lazily, holds ids in submit order, and is emptied by startOrderService once they are
	 * sent.
	 */
	public LinkedList<Long> pendingOrderIds;

	/**
	 * Set by the first initClient call, which makes later calls no-ops and lets ForegroundCheck
	 * flush the queue only after the client exists.
	 */
	public boolean started = false;
	/**
	 * Counts the client's ready callbacks; it is reset to 0 on each initialisation.
	 */
	public int readyCount = 0;
	public PayClient payClient;
	public Logger logger = new Logger("ZenletiaPay");

	public LoginListener loginListener = new LoginCallbackAdapter() {
		@Override
		public void onLoginSuccess(UserInfo userInfo) {
			userId = userInfo.getPid();
			platform = userInfo.getPlat();
			logger.info("login.success: " + userInfo.getPid() + " | " + userInfo.getPlat());
			// After a login, pending orders are first queried and then resumed for the new user.
			com.zenletia.order.task.PayManager.getInstance().queryPendingOrders();
			com.zenletia.order.task.PayManager.getInstance().resumePendingOrders();
		}

		@Override
		public void onLoginFailed(ErrorInfo errorInfo) {
			logger.error("login.failed: " + errorInfo.getMsg(), errorInfo.getThrowable());
		}

		@Override
		public void onLogout() {
			userId = null;
			platform = 1;
		}
	};

	/**
	 * Counts started activities. Example: A starts (count 1, deferral off, check posted), B starts
	 * (2), A stops (1), B stops (0, deferral back on).
	 */
	public class LifecycleCallbacks extends LifecycleListener {

		private int startCount = 0;
		private boolean firstLaunch = true;

		private final PayController owner;

		public LifecycleCallbacks(PayController owner) {
			this.owner = owner;
		}

		@Override
		public void onStart(ActivityStore store) {
			startCount++;
			// The count is always positive after the increment, so every activity start turns
			// deferral off.
			if (startCount > 0 && deferOrders) {
				deferOrders = false;
			}
			if (startCount == 1) {
				// The check is posted only on the change from zero to one started activity and
				// runs one second later.
				MainHandler.getInstance().postDelayed(new ForegroundCheck(this), 1000);
			}
		}

		@Override
		public void onStop(ActivityStore store) {
			// The guard keeps the count from going below zero when a stop arrives without a
			// matching start.
			if (startCount > 0) {
				startCount--;
				if (startCount == 0 && !deferOrders) {
					deferOrders = true;
				}
			}
		}

		@Override
		public void onDestroy(ActivityStore store) {
			// Stops the flow that getOrCreateFlow stored for this activity, if a pay was ever
			// started there.
			PayLoginFlow flow = (PayLoginFlow) store.get(owner.storeKey);
			if (flow != null) {
				flow.stopListening();
			}
		}

		public class ForegroundCheck implements Runnable {

			private final LifecycleCallbacks lifecycle;

			public ForegroundCheck(LifecycleCallbacks caller) {
				lifecycle = caller;
			}

			@Override
			public void run() {
				// Acts only if exactly one activity is still started after the delay; with two
				// started, nothing happens.
				if (lifecycle.startCount == 1) {
					if (lifecycle.firstLaunch) {
						lifecycle.firstLaunch = false;
						// Starts OrderService the first time with no extras, so its onCreate
						// rebuilds cached tasks while onStartCommand finds no ids to run.
						final Intent intent = new Intent(owner.context, OrderService.class);
						owner.context.startService(intent);
					}
					// The queue is flushed only once initClient has run.
					if (owner.started) {
						startOrderService();
					}
				}
			}
		}
	}

	public PayController() {
	}

	public static int getPlatform() {
		// Each static accessor casts the PayManager singleton, so it throws ClassCastException
		// unless that singleton is a PayController.
		return ((PayController) PayManager.getInstance()).platform;
	}

	public static String getUserId() {
		return ((PayController) PayManager.getInstance()).userId;
	}

	public static boolean isStarted() {
		return ((PayController) PayManager.getInstance()).started;
	}

	// Queues the order while orders are deferred; otherwise hands it to OrderService at once.
	public static void submitOrder(long orderId) {
		PayController controller = (PayController) PayManager.getInstance();
		if (controller.deferOrders) {
			if (controller.pendingOrderIds == null) {
				controller.pendingOrderIds = new LinkedList<Long>();
			}
			controller.pendingOrderIds.addLast(orderId);
		} else {
			final Intent intent = new Intent(controller.context, OrderService.class);
			// Sends the single id under payOrderId, which OrderService reads when no payOrderIds
			// list is present.
			intent.putExtra("payOrderId", orderId);
			controller.context.startService(intent);
		}
	}

	@Override
	public void addListener(PayListener listener) {
		// The list is created on first add; the same listener added twice is notified twice, and
		// each remove drops only its first occurrence.
		if (this.listeners == null) {
			this.listeners = new LinkedList<PayListener>();
		}
		this.listeners.add(listener);
	}



	@Override
	public void removeListener(PayListener listener) {
		if (this.listeners != null) {
			this.listeners.remove(listener);
		}
	}

	@Override
	public void onSuccess(String productId) {
		if (listeners != null) {
			// Results are relayed to the listeners in the order they were added.
			for (PayListener cb : listeners) {
				cb.onSuccess(productId);
			}
		}
	}

	@Override
	public void onError(String productId, Throwable cause, String errorMsg) {
		if (listeners != null) {
			for (PayListener cb : listeners) {
				cb.onError(productId, cause, errorMsg);
			}
		}
	}

	@Override
	public void onProgress(String message) {
		// Each progress message first makes the order PayManager re-query pending orders, then
		// relays the message.
		com.zenletia.order.task.PayManager.getInstance().queryPendingOrders();
		if (listeners != null) {
			for (PayListener cb : listeners) {
				cb.onProgress(message);
			}
		}
	}

	@Override
	public void onPending(String productId) {
		if (listeners != null) {
			for (PayListener cb : listeners) {
				cb.onPending(productId);
			}
		}
	}

	public void bindContextIfNeeded(Context context) {
		// Runs only once; later calls keep the first context and lifecycle registration.
		if (initialized) return;
		this.context = context.getApplicationContext();
		// Deferral starts on, so orders submitted before any activity start are queued.
		deferOrders = true;
		ActivityTracker.getInstance().registerLifecycle(new LifecycleCallbacks(this));
		initialized = true;
	}

	public void attachClient(PayClientProvider clientProvider) {
		// Only one provider may be attached; a second attach throws before replacing the first.
		if (this.clientProvider != null) {
			throw new IllegalStateException("Multiple pay client lib attach");
		}
		this.clientProvider = clientProvider;
	}

	public void initClient(Context context) {
		if (!started) {
			started = true;
			readyCount = 0;
			if (clientProvider == null) {
				throw new IllegalStateException("Pay client lib not found");
			}
			payClient = clientProvider.getPayClient();
			payClient.setPassiveListener(new PayClient.PassivePayListener() {
				@Override
				public void onPassivePays(List<OrderInfo> orderInfos) {
					// Null or empty reports are ignored; otherwise the whole list goes to the
					// order PayManager's delayPay.
					if (orderInfos != null && orderInfos.size() > 0) {
						logger.info("passivePays: count=" + orderInfos.size());
						com.zenletia.order.task.PayManager.getInstance().delayPay(orderInfos);
					}
				}
			});
			payClient.setReadyCallback(new Runnable() {
				@Override
				public void run() {
					readyCount++;
				}
			});
			payClient.init(this.context);
			// Copies the current user if one is already logged in; the listener added next updates
			// these fields on later login events.
			if (LoginManager.getInstance().isLoggedIn()) {
				UserInfo userInfo = LoginManager.getInstance().getUserInfo();
				userId = userInfo.getPid();
				platform = userInfo.getPlat();
			}
			LoginManager.getInstance().addListener(loginListener);

			com.zenletia.order.task.PayManager.getInstance().init(context, payClient, new PayListener() {
				@Override
				public void onSuccess(String productId) {
					// Turns on the user.noAds feature only for a no-ads product bought while the
					// stored user and platform still match LoginManager; a missing feature is
					// skipped.
					if(PayManager.isNoAds(productId) && LoginManager.getInstance().matchesUser(userId, platform)) {
						FeatureRegistry.Feature f = FeatureRegistry.getInstance().find("user.noAds");
						if(f != null) {
							f.set(true);
						}
					}
					PayController.this.onSuccess(productId);
				}

				@Override
				public void onError(String productId, Throwable cause, String errorMsg) {
					PayController.this.onError(productId, cause, errorMsg);
				}

				@Override
				public void onProgress(String message) {
					PayController.this.onProgress(message);
				}

				@Override
				public void onPending(String productId) {
					PayController.this.onPending(productId);
				}
			});
			// Pending orders are queried and resumed here only if already logged in; otherwise
			// loginListener does it on success.
			if (LoginManager.getInstance().isLoggedIn()) {
				com.zenletia.order.task.PayManager.getInstance().queryPendingOrders();
				com.zenletia.order.task.PayManager.getInstance().resumePendingOrders();
			}
			// If an activity is already started, the queue is flushed now; otherwise
			// ForegroundCheck flushes it after the next start.
			if (!deferOrders) {
				startOrderService();
			}
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Needs initClient to have run, since payClient is only assigned there.
		payClient.onActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	public void pay(Activity activity, String productId) {
		PayLoginFlow flow = getOrCreateFlow(activity);
		if (flow == null) {
			logger.warn("not initialed");
			return;
		}
		flow.pay(activity, productId);
	}

	private PayLoginFlow getOrCreateFlow(Activity activity) {
		// Keeps one PayLoginFlow per activity: it is created and starts listening on the first
		// pay, is reused afterwards, and is stopped in LifecycleCallbacks.onDestroy.
		ActivityStore store = ActivityTracker.getInstance().getStore(activity);
		PayLoginFlow flow = (PayLoginFlow) store.get(storeKey);
		if (flow == null) {
			flow = new PayLoginFlow();
			flow.startListening(activity);
			store.put(storeKey, flow);
		}
		return flow;
	}

	private void startOrderService() {
		// Does nothing when the queue is missing or empty.
		if (pendingOrderIds != null && pendingOrderIds.size() > 0) {
			final Intent intent = new Intent(context, OrderService.class);
			// Sends a copy of the queue as a serializable ArrayList under the payOrderIds extra
			// that OrderService reads, then empties the queue so the ids are sent once.
			intent.putExtra("payOrderIds", new ArrayList<Long>(pendingOrderIds));
			context.startService(intent);
			pendingOrderIds.clear();
		}
	}
}
