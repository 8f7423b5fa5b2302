/*
 * Runs in-app purchases from order creation through delivery, and keeps retrying orders that are
 * paid but not yet delivered. PayTask stores a new PayOrder in the cache and starts a payment with
 * the PayClient. Paid results go to resumeOrder, which keeps at most one OrderHandler per order id
 * in the orders map. An OrderHandler reloads the cached order, marks it delivered locally when the
 * login still matches, and asks the pay client for delivery through DeliveryCallback. Passive
 * payment reports and a two-minute timer feed orders back into resumeOrder, while checkOrder
 * rebuilds orders that have no local record. init must run first, because it creates the Handler
 * and the orders map that everything else uses.
 */
package com.zenletia.order.task;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.pay.OrderInfo;
import com.zenletia.internal.sdk.pay.OrderMode;
import com.zenletia.internal.sdk.pay.OrderState;
import com.zenletia.internal.sdk.pay.PayClient;
import com.zenletia.internal.sdk.pay.PayController;
import com.zenletia.internal.sdk.pay.ProductType;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.pay.bean.ProductInfo;

import java.util.List;

public class PayManager {

	/**
	 * Events for one purchase, keyed by the caller's productId, or by the cached order's productId
	 * when an order is resumed.
	 */
	public interface PayListener {

		void onProgress(String productId);

		void onSuccess(String productId);

		void onError(String productId, Throwable e, String msg);

		void onPending(String productId);
	}

	/**
	 * Created lazily by getInstance with double-checked locking; volatile lets other threads see
	 * the object only once it is fully built.
	 */
	public static volatile PayManager instance;

	public Logger logger = new Logger("PayManager");

	public Context context;
	public PayClient payClient;
	public PayListener listener;
	public Handler handler;
	public LongSparseArray<OrderHandler> orders;

	/**
	 * Sends every event to the per-call listener first and then to the global listener given to
	 * init; a null listener on either side is skipped.
	 */
	public abstract class ListenerBase {
		public PayListener listener;

		public ListenerBase(PayListener listener) {
			this.listener = listener;
		}

		public void onProgress(String productId) {
			if (listener != null) {
				listener.onProgress(productId);
			}
			if (PayManager.this.listener != null) {
				PayManager.this.listener.onProgress(productId);
			}
		}

		public void onSuccess(String productId) {
			if (listener != null) {
				listener.onSuccess(productId);
			}
			if (PayManager.this.listener != null) {
				PayManager.this.listener.onSuccess(productId);
			}
		}

		public void onError(String productId, Throwable e, String msg) {
			if (listener != null) {
				listener.onError(productId, e, msg);
			}
			if (PayManager.this.listener != null) {
				PayManager.this.listener.onError(productId, e, msg);
			}
		}

		public void onPending(String productId) {
			if (listener != null) {
				listener.onPending(productId);
			}
			if (PayManager.this.listener != null) {
				PayManager.this.listener.onPending(productId);
			}
		}

		/**
		 * Lets DeliveryCallback and RetryRunnable reach the owning manager's handler and orders
		 * map.
		 */
		final PayManager getOuter() {
			return PayManager.this;
		}

	}

	public class PayTask extends ListenerBase {

		public Activity activity;
		public String productId;
		public String serviceProductId;
		public ProductType payType = ProductType.IN_BUY;
		public String pid;
		public int pidType;

		/**
		 * Maps the caller's productId to the server product id through the SDK-level PayManager.
		 * An unknown product leaves serviceProductId null, so pay() fails before any order is
		 * created.
		 */
		public PayTask(Activity activity, String productId, String pid, int pidType, PayListener listener) {
			super(listener);
			this.activity = activity;
			this.productId = productId;
			this.pid = pid;
			this.pidType = pidType;
			ProductInfo p = com.zenletia.sdk.pay.PayManager.getInstance().getProductByPayId(productId);
			this.serviceProductId = p == null ? null : p.getId();
		}

		/**
		 * Creates and submits the local order before calling the pay client, so every result can
		 * be tied to orderId. PAYED and FINISHED results go on to delivery, PENDING is saved
		 * without delivery, and any other state is reported as an error.
		 */
		public void pay() {
			if (TextUtils.isEmpty(serviceProductId)) {
				onError(productId, null, "Can't found productId:" + productId);
				return;
			}
			long orderId = createOrder();
			payClient.pay(activity, orderId, payType, serviceProductId, new PayClient.PayCallback() {

				@Override
				public void onDone() {
					onProgress(productId);
				}

				@Override
				public void onResult(OrderInfo result) {
					switch (result.getState()) {
						case PAYED:
						case FINISHED:
							PayOrderCache.getInstance().updatePayResult(orderId, result);
							// Passes the task's own listener so the OrderHandler reports the
							// delivery outcome to the caller who started the pay.
							getOuter().resumeOrder(orderId, PayTask.this.listener);
							break;
						case PENDING:
							PayOrderCache.getInstance().updatePayResult(orderId, result);
							onPending(productId);
							break;
						default:
							PayTask.this.onError(productId, null, "Invalid success pay state:" + result.getState());
							break;
					}
				}

				@Override
				public void onError(Throwable e, String err) {
					PayTask.this.onError(productId, e, err);
				}
			});
		}

		/**
		 * Starts with every pay, service and delivery field empty or NONE and apiRequestCount at
		 * zero; the cache assigns the returned id.
		 */
		private long createOrder() {
			PayOrder order = new PayOrder();
			order.pid = pid;
			order.pidType = pidType;
			order.productId = productId;
			order.serviceProductId = serviceProductId;
			order.productType = payType.getCode();
			order.payId = null;
			order.payOrderId = null;
			order.payToken = null;
			order.payState = OrderState.NONE.getCode();
			order.serviceOrderId = null;
			order.servicePayState = OrderState.NONE.getCode();
			order.deliveryState = OrderMode.NONE.getCode();
			order.apiRequestCount = 0;
			order.payPlatform = 0;
			long orderId = PayOrderCache.getInstance().insertOrder(order);
			PayController.submitOrder(orderId);
			return orderId;
		}

	}

	/**
	 * Runs the delivery steps for one cached order. While running is set, a second start only sets
	 * repeatRequested. Once finished is set, every later callback does nothing. onProgress,
	 * onError and onPending all finish the handler, but onSuccess does not, so a PAYED order can
	 * report success and still go on to request delivery.
	 */
	public class OrderHandler extends ListenerBase {
		public long orderId;
		public boolean running = false;
		public boolean repeatRequested;
		public boolean finished = false;

		public OrderHandler(long orderId, PayListener listener) {
			super(listener);
			this.orderId = orderId;
		}

		@Override
		public void onProgress(String productId) {
			if (finished) {
				return;
			}
			super.onProgress(productId);
			finish();
		}

		@Override
		public void onSuccess(String productId) {
			if (finished) {
				return;
			}
			super.onSuccess(productId);
		}

		@Override
		public void onError(String productId, Throwable e, String msg) {
			if (finished) {
				return;
			}
			super.onError(productId, e, msg);
			finish();
		}

		@Override
		public void onPending(String productId) {
			if (finished) {
				return;
			}
			super.onPending(productId);
			finish();
		}

		/**
		 * Marks the handler done and drops its listener. If another start arrived while it was
		 * running, removing the entry and calling resumeOrder with the saved listener are posted
		 * to the front of the Handler queue, so a new handler runs the order again right after the
		 * current message. Otherwise the entry is removed at once.
		 */
		void finish() {
			if (finished) {
				return;
			}
			finished = true;
			running = false;
			final PayListener repeatListener = listener;
			listener = null;
			if (repeatRequested) {
				getOuter().handler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						getOuter().orders.remove(orderId);
						getOuter().resumeOrder(orderId, repeatListener);
					}
				});
			} else {
				getOuter().orders.remove(orderId);
			}
		}

		/**
		 * Reloads the order from the cache on every run, so it always acts on the latest stored
		 * state. A missing order, or a pay or delivery code that cannot be parsed, ends in an
		 * error.
		 */
		public void start() {
			if (finished) {
				return;
			}
			if (running) {
				repeatRequested = true;
				return;
			}
			running = true;
			final PayOrder order = PayOrderCache.getInstance().queryOrder(orderId);
			if (order == null) {
				onError(null, null, "Can't find pay order: " + orderId);
				return;
			}
			OrderState payState = OrderState.parse(order.payState);
			if (payState == null) {
				onError(order.productId, null, "Invalid pay state code: " + order.payState);
				return;
			}
			OrderMode orderMode = OrderMode.parse(order.deliveryState);
			if (orderMode == null) {
				onError(order.productId, null, "Invalid pay state code: " + order.deliveryState);
				return;
			}
			// For example, a PAYED order with deliveryState NONE that belongs to the current user
			// is set to LOCAL and reported as a success, then the pay client is queried for
			// delivery. Any state other than PAYED or FINISHED simply finishes and returns without
			// submitting the order.
			switch (payState) {
				case PAYED:
					recoverLocalOrder();
					requestDelivery(order);
					break;
				case FINISHED:
					recoverLocalOrder();
					finish();
					break;
				default:
					finish();
					return;
			}
			// Reached only for PAYED and FINISHED orders, after the cache writes above.
			PayController.submitOrder(order.id);
		}

		private void requestDelivery(final PayOrder order) {
			if (finished) {
				return;
			}
			// The DeliveryCallback later either finishes this handler or schedules a new resume of
			// the order, depending on the pay client's reply.
			payClient.queryOrder(order.payId, null, new DeliveryCallback(this, order));
		}

		/**
		 * Acts only while deliveryState is NONE, so a repeat call after LOCAL or SERVICE does
		 * nothing. An order owned by the current user id and platform is marked LOCAL in both the
		 * cache and the loaded object before onSuccess; any other owner gives an error, which
		 * finishes the handler.
		 */
		void recoverLocalOrder() {
			if (finished) {
				return;
			}
			PayOrder order = PayOrderCache.getInstance().queryOrder(orderId);
			if (order == null) {
				return;
			}
			OrderMode orderMode = OrderMode.parse(order.deliveryState);
			if (orderMode != OrderMode.NONE) {
				return;
			}
			if (TextUtils.equals(order.pid, PayController.getUserId()) && PayController.getPlatform() == order.pidType) {
				PayOrderCache.getInstance().updateDeliveryState(order.id, OrderMode.LOCAL.getCode());
				order.deliveryState = OrderMode.LOCAL.getCode();
				onSuccess(order.productId);
			} else {
				onError(order.productId, null, "Login info changed.");
			}
		}
	}

	public static PayManager getInstance() {
		if (instance == null) {
			synchronized (PayManager.class) {
				if (instance == null) {
					instance = new PayManager();
				}
			}
		}
		return instance;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so every timer and retry below runs on
	 * that thread. This call also starts the two-minute resume loop.
	 */
	public void init(Context context, PayClient payClient, PayListener listener) {
		this.context = context;
		this.payClient = payClient;
		this.listener = listener;
		handler = new Handler();
		orders = new LongSparseArray<>();
		resumePendingOrders();
	}

	/**
	 * platform becomes the order's pidType, which recoverLocalOrder later compares with
	 * PayController.getPlatform().
	 */
	public void startPay(Activity activity, String productId, String pid, int platform, PayListener listener) {
		PayTask task = new PayTask(activity, productId, pid, platform, listener);
		task.pay();
	}

	/**
	 * Does nothing until PayController has started and a user is logged in. It registers a passive
	 * listener rather than querying directly. Any report holding a PENDING or PAYED entry
	 * schedules one more query 10 seconds later; the break keeps it to one per report. Every
	 * non-empty report is then passed to delayPay.
	 */
	public void queryPendingOrders() {
		if (!PayController.isStarted()) {
			return;
		}
		if (!LoginManager.getInstance().isLoggedIn()) {
			return;
		}
		payClient.setListener(new PayClient.PassivePayListener() {
			@Override
			public void onPassivePays(List<OrderInfo> data) {
				if (data != null && data.size() > 0) {
					for (OrderInfo orderInfo : data) {
						if (orderInfo.getState() == OrderState.PENDING || orderInfo.getState() == OrderState.PAYED) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									queryPendingOrders();
								}
							}, 10000);
							break;
						}
					}
					delayPay(data);
				}
			}
		});
	}

	/**
	 * Only PAYED entries are handled. Each one updates the cached pay status by token and order
	 * number. It then resumes the matching local order, or calls checkOrder when the current user
	 * has no record for it.
	 */
	public void delayPay(List<OrderInfo> data) {
		if (!PayController.isStarted()) {
			return;
		}
		if (!LoginManager.getInstance().isLoggedIn()) {
			return;
		}
		for (OrderInfo info : data) {
			logger.debug("delayPay: " + info);
			if (info.getState() != OrderState.PAYED) {
				continue;
			}
			PayOrderCache.getInstance().updatePayStatus(info.getPayToken(),info.getOrderNo(), info.getState().getCode());

			Object[] record = PayOrderCache.getInstance().queryProductRecord(PayController.getUserId(), PayController.getPlatform(),info.getPayToken(),info.getOrderNo());
			// 不存在记录请求订单号，调用订单接口
			if (record == null) {
				checkOrder(PayController.getUserId(),PayController.getPlatform(),info);
			} else {
				long orderId = (long) record[0];
				PayManager.getInstance().resumeOrder(orderId, null);

			}
		}
	}

	/**
	 * Resumes every order of the current user and platform that is PAYED or FINISHED with delivery
	 * still NONE, then runs again every two minutes. With nobody logged in it returns before
	 * posting, so the loop stops until it is called again.
	 */
	public void resumePendingOrders() {
		if (!LoginManager.getInstance().isLoggedIn()) {
			return;
		}

		long[] orderIds = PayOrderCache.getInstance().queryIdsByState(PayController.getUserId(), PayController.getPlatform(), new Object[]{OrderState.PAYED.getCode(), OrderState.FINISHED.getCode()}, new Object[]{OrderMode.NONE.getCode()});
		if (orderIds != null) {
			for (long id : orderIds) {
				resumeOrder(id, null);
			}
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				resumePendingOrders();
			}
		}, 2 * 60 * 1000L);
	}

	/**
	 * Reuses an existing handler for the same order id, so repeated triggers share one handler. A
	 * non-null listener replaces the old one, and null keeps it.
	 */
	public void resumeOrder(long orderId, PayListener listener) {
		OrderHandler task = orders.get(orderId);
		if (task == null) {
			task = new OrderHandler(orderId, listener);
			orders.put(orderId, task);
		} else {
			if (listener != task.listener && listener != null) {
				task.listener = listener;
			}
		}
		task.start();
	}

	/**
	 * Asks the server about the pay client's order number and product id. On success it builds a
	 * local PayOrder only if no record exists yet, the server knows a pay state, goods orders are
	 * already consumed, the platform matches, and the product and server order ids resolve. A
	 * failure or any rejected case is dropped without a report.
	 */
	private void checkOrder(final String pid, final int pidType, final OrderInfo payInfo) {
		HttpClient.getInstance()
				.newRequest().url(SdkConstants.TIT_API_URL).post().param("func", "CheckOrder").param("pid", PayController.getUserId())
				.param("plat_type", PayController.getPlatform()).param("order_id", "").param("orderId", payInfo.getOrderNo()).param("product_id", payInfo.getProductId()).param("pay_plat", payClient.getState())
				.callback(new HttpCallback() {

					@Override
					public void onSuccess(HttpRequest request, HttpResponse response) {
						if (!PayController.isStarted()) {
							return;
						}
						// 再检查，此时可能已经有本地记录了
						Object[] record = PayOrderCache.getInstance().queryProductRecord(pid,pidType,payInfo.getPayToken(),payInfo.getOrderNo());
						if (record != null) {
							return;
						}

						JsonNode data = response.data;
						//请求发货
						int purchaseState = data.get("purchaseState").asInt(404);
						int consumptionState = data.get("consumptionState").asInt(404);
						OrderState servicePayState = OrderState.parseFromServiceCode(purchaseState);
						if (servicePayState == null) {
							return;// 没有该订单或者没有对应的支付状态	
						}
						// A consumption state of 1 overrides the purchase state; 404 stands in
						// when a field is missing.
						if (consumptionState == 1) {
							servicePayState = OrderState.FINISHED;
						}
						final int isGoods = data.get("is_goods").asInt(0);
						if (isGoods == 1 && (servicePayState != OrderState.FINISHED && payInfo.getState() != OrderState.FINISHED)) {
							return;// 发货须在消耗完成之后
						}

						int payPlat = data.get("pay_plat").asInt(0);
						if (payPlat != payClient.getState()) {
							return;// 平台变了？
						}

						PayOrder po = new PayOrder();
						po.pid = pid;
						po.pidType = pidType;
						po.serviceProductId = data.get("product_id").asString();
						po.payPlatform = payPlat;
						if (TextUtils.isEmpty(po.serviceProductId)) {
							return;
						}
						ProductInfo productInfo = com.zenletia.sdk.pay.PayManager.getInstance().getProductById(po.serviceProductId);
						if (productInfo == null) {
							return;
						}
						po.productId = productInfo.getPayId();
						if (TextUtils.isEmpty(po.productId)) {
							return;
						}
						po.productType = data.get("pay_type").asInt(0);

						po.payId = payInfo.getPayId();
						po.payOrderId = payInfo.getOrderNo();
						po.payToken = payInfo.getPayToken();
						po.payState = payInfo.getState().getCode();

						po.serviceOrderId = data.get("order_id").asString();
						if (TextUtils.isEmpty(po.serviceOrderId)) {
							return;
						}
						po.servicePayState = servicePayState.getCode();
						// Goods orders are stored as SERVICE-delivered, so recoverLocalOrder
						// leaves them alone; other orders stay NONE and get local delivery.
						OrderMode deliveryState = isGoods == 1 ? OrderMode.SERVICE : OrderMode.NONE;
						po.deliveryState = deliveryState.getCode();
						po.apiRequestCount = 0;

						long orderId = PayOrderCache.getInstance().insertOrder(po);
						// The reply can arrive after the login has changed, so only orders of the
						// current user and platform are resumed here.
						if (TextUtils.equals(pid, PayController.getUserId()) && pidType == PayController.getPlatform()) {
							PayManager.getInstance().resumeOrder(orderId, null);
						}
					}

					@Override
					public void onFailure(HttpRequest request, HttpError e) {
					}
				}).send();
	}
}
