/*
 * Checks how purchases are recorded in the local PayOrder cache and synced with the game server.
 * It covers the OrderService taking up cached or named orders, retries and their limit, tasks that
 * end at once, purchases made outside the game, pending payments, and upgrades from older database
 * layouts. Purchases start as the Unity side starts them, through UnityPlayerActivity.IAP, with
 * BillingStandIn deciding the store's answer; results are read back from PayOrderCache by order
 * id.
 */
package com.zenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenletia.internal.sdk.pay.OrderInfo;
import com.zenletia.internal.sdk.pay.OrderMode;
import com.zenletia.internal.sdk.pay.OrderService;
import com.zenletia.internal.sdk.pay.OrderState;
import com.zenletia.internal.sdk.pay.PendingOrderManager;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.mergeplane.UnityPlayerActivity;
import com.zenletia.order.task.PayOrderCache;
import com.zenletia.order.task.PayOrderTask;
import com.zenletia.sdk.base.table.DbTable;
import com.zenletia.sdk.pay.PayManager;
import com.zenletia.stubs.BillingStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OrderSyncTest extends AppTest {
	private static PayOrder order(long id) {
		// Reads the stored row afresh on each call, so polling it in waitFor sees what the service
		// wrote; an unknown id gives null.
		return PayOrderCache.getInstance().queryOrder(id);
	}

	/** A purchase paid and delivered locally, as the game's IAP leaves it. */
	private PayOrder boughtOrder() {
		loginAs("p1");
		// The store will answer the next purchase as paid.
		billing().answer(OrderState.PAYED);
		UnityPlayerActivity.IAP(GEMS, "OnBought");
		// Runs the posted work so the purchase is recorded before the query.
		idle();
		// queryIdsByState takes a pid, a pid type, the allowed pay states and the allowed delivery
		// states. 3 and 2 are the codes the first test checks as FINISHED and LOCAL, so this picks
		// the locally delivered order.
		return order(PayOrderCache.getInstance().queryIdsByState("p1", 1, new Object[]{3}, new Object[]{2})[0]);
	}

	private static OrderService runService(Intent intent) {
		// Creates the service and delivers one start with this intent as start id 1, then returns
		// the instance so tests can reach its orderTasks.
		return Robolectric.buildService(OrderService.class, intent).create().startCommand(0, 1).get();
	}

	private static SQLiteDatabase openDatabase(String name, int version, DbTable<PayOrder> schema) {
		// Opens the named database at the given version, creating it if needed. onUpgrade does
		// nothing, so opening at a higher version only raises the stored version number.
		return new SQLiteOpenHelper(org.robolectric.RuntimeEnvironment.getApplication(), name, null, version) {
			public void onCreate(SQLiteDatabase db) {
				// The schema table is created only for a new file, and only when a schema is
				// given.
				if (schema != null) schema.createTable(db, false);
			}

			public void onUpgrade(SQLiteDatabase db, int from, int to) {
			}
		}.getWritableDatabase();
	}

	@Test
	public void serviceSyncsCachedOrdersWithTheServer() throws Exception {
		PayOrder bought = boughtOrder();
		assertEquals(OrderState.FINISHED.getCode(), bought.payState);
		assertEquals(OrderMode.LOCAL.getCode(), bought.deliveryState);
		// Started without extras, as the first launch does: it takes up the cached orders.
		runService(new Intent());
		// Delivery moving to SERVICE marks the order as taken up by the server.
		waitFor(() -> order(1).deliveryState == OrderMode.SERVICE.getCode());
		PayOrder synced = order(1);
		assertEquals(OrderState.FINISHED.getCode(), synced.servicePayState);
		// The server's record keeps the request fields, so the goods id, the store token and the
		// delivered flag can be checked.
		Map<String, String> onServer = server.orders.get(synced.serviceOrderId);
		assertEquals("1002", onServer.get("goods_id"));
		assertEquals("token-1", onServer.get("purchase_token"));
		assertEquals("1", onServer.get("delivered"));
	}

	@Test
	public void serviceCreatesTheServerOrderAndSettlesWhoWaitsForIt() throws Exception {
		loginAs("p1");
		// Unlike boughtOrder, no billing answer is set before this purchase.
		UnityPlayerActivity.IAP(GEMS, "OnBought");
		idle();
		final List<String> settled = new ArrayList<>();
		// Registers a caller waiting on order 1's server order; its callback records either the
		// service order id or the failure.
		PendingOrderManager.PendingOrder pending = new PendingOrderManager.PendingOrder();
		pending.orderId = 1;
		pending.productId = "CreateOrder";
		pending.callback = new com.zenletia.internal.sdk.pay.OrderCallback() {
			public void onSuccess(PayOrder result) {
				settled.add(result.serviceOrderId);
			}

			public void onFailure(String message) {
				settled.add("failed:" + message);
			}
		};
		PendingOrderManager.getInstance().pendingById.put(1L, pending);
		// The list extra names the orders to work on, as the single payOrderId extra does in later
		// tests.
		Intent intent = new Intent().putExtra("payOrderIds", new ArrayList<>(Arrays.asList(1L)));
		OrderService service = runService(intent);
		// Asked again while the order is in flight: the task runs once more, then ends.
		service.onStartCommand(intent, 0, 2);
		// The task leaves orderTasks when it ends.
		waitFor(() -> !service.orderTasks.containsKey(1L));
		String serviceOrderId = order(1).serviceOrderId;
		assertTrue(server.orders.containsKey(serviceOrderId));
		// The waiting callback is settled exactly once, with the id the server created.
		assertEquals(Arrays.asList(serviceOrderId), settled);
		// servicePayState stays NONE because the order has only been created on the server.
		assertEquals(OrderState.NONE.getCode(), order(1).servicePayState);
	}

	@Test
	public void failedRequestsAreRetriedThenCountedUpToTheLimit() throws Exception {
		boughtOrder();
		// Every Pay request to the server now fails.
		server.fail("Pay", true);
		OrderService service = runService(new Intent().putExtra("payOrderId", 1L));
		// Six sends 800 ms apart, then one counted failure.
		waitFor(() -> order(1).apiRequestCount == 5, 800);
		server.fail("Pay", false);
		// A minute of looper time brings the next scheduled retry due once the server answers
		// again.
		idleFor(60000);
		waitFor(() -> order(1).deliveryState == OrderMode.SERVICE.getCode(), 800);

		// The restart keeps the database, so the second order gets a new id.
		restart();
		PayOrder second = boughtOrder();
		// This time the Props requests fail, and they stay failing until the task is done.
		server.fail("Props", true);
		PayOrderTask task = runService(new Intent().putExtra("payOrderId", second.id)).orderTasks.get(second.id);
		waitFor(() -> task.done, 1000);
		// The count stops at 15, where the task gives up.
		assertEquals(15, order(second.id).apiRequestCount);
		server.fail("Props", false);
		idleFor(120000);
		// Two minutes on, with the server answering again, the order is still LOCAL, so no retry
		// runs after the limit.
		assertEquals(OrderMode.LOCAL.getCode(), order(second.id).deliveryState);
	}

	@Test
	public void startTaskEndsOnOrdersItCannotSync() {
		// Each pay state, including the raw code 9, is paired with a service order that is already
		// FINISHED and delivered through SERVICE.
		long[] states = {OrderState.PAYED.getCode(), 9, OrderState.FINISHED.getCode()};
		for (long state : states) {
			PayOrder order = new PayOrder();
			order.serviceOrderId = "SO1";
			order.payState = (int) state;
			order.servicePayState = OrderState.FINISHED.getCode();
			order.deliveryState = OrderMode.SERVICE.getCode();
			PayOrderTask task = new PayOrderTask(activity, PayOrderCache.getInstance().insertOrder(order));
			task.execute();
			// execute ends these tasks at once: done is set before it returns.
			assertTrue("state " + state, task.done);
		}
		// An id with no stored order also ends the task at once.
		PayOrderTask missing = new PayOrderTask(activity, 99);
		missing.execute();
		assertTrue(missing.done);
	}

	@Test
	public void passivePurchasesAreCheckedWithTheServer() throws Exception {
		loginAs("p1");
		// The store reports a purchase of "1002" that the game did not start; the SDK checks it
		// with the server and reports GEMS as bought.
		billing().purchaseElsewhere("1002");
		waitFor(() -> payEvents.contains("success:" + GEMS));
		PayOrder order = order(1);
		assertEquals("p1", order.pid);
		// The store's order id is kept as payOrderId.
		assertEquals("GPA.1", order.payOrderId);
		assertEquals(OrderState.FINISHED.getCode(), order.payState);
		assertTrue(server.orders.containsKey(order.serviceOrderId));

		// An answer for a product the game doesn't sell is not taken.
		billing().purchaseElsewhere("9999");
		// Waits until the check for 9999 reaches the server, reading its orders map under the
		// server's lock.
		waitFor(() -> {
			synchronized (server) {
				return server.orders.values().stream().anyMatch(o -> "9999".equals(o.get("product_id")));
			}
		});
		// The looper runs the answer before the test checks that no second order was stored.
		idle();
		assertNull(order(2));
	}

	@Test
	public void pendingPurchaseIsDelayedThenResumedWhenReportedPaid() {
		final List<String> calls = new ArrayList<>();
		// A listener of the order-task PayListener type sees the lower-level progress and pending
		// reports.
		PayManager.getInstance().addListener(new com.zenletia.order.task.PayManager.PayListener() {
			public void onProgress(String productId) {
				calls.add("progress");
			}

			public void onSuccess(String productId) {
			}

			public void onError(String productId, Throwable e, String msg) {
			}

			public void onPending(String productId) {
				calls.add("pending");
			}
		});
		loginAs("p1");
		// The store answers this purchase as pending.
		billing().answer(OrderState.PENDING);
		UnityPlayerActivity.IAP(GEMS, "OnBought");
		idle();
		// The game hears a delay, the low-level listener a pending with no progress, and the
		// stored order is PENDING.
		assertEquals(Arrays.asList("delay:" + GEMS), payEvents);
		assertEquals(Arrays.asList("pending"), calls);
		assertEquals(OrderState.PENDING.getCode(), order(1).payState);
		BillingStandIn.Purchase purchase = billing().purchases.get(0);
		// The same purchase, now paid, comes back through the passive listener as a store update
		// would.
		purchase.state = OrderState.PAYED;
		billing().passiveListener.onPassivePays(Collections.<OrderInfo>singletonList(purchase));
		// No looper run is needed: the success and the FINISHED state follow within the call.
		assertEquals(Arrays.asList("delay:" + GEMS, "success:" + GEMS), payEvents);
		assertEquals(OrderState.FINISHED.getCode(), order(1).payState);
	}

	@Test
	public void legacyOrdersMoveIntoThePayDatabase() {
		// The app is stopped and the pay database deleted, so start finds only the legacy file.
		controller.pause().stop().destroy();
		reset();
		activity.deleteDatabase("pay");
		// The DbTable for PayOrder builds the table in the legacy database at version 3 and writes
		// its rows.
		DbTable<PayOrder> table = new DbTable<>(PayOrder.class, null);
		SQLiteDatabase legacy = openDatabase("__com_zenletia_sdk_cache__.db", 3, table);
		// Writes sixty rows with ids 1 to 60 and pids old1 to old60.
		for (int i = 1; i <= 60; i++) {
			PayOrder order = new PayOrder();
			order.id = i;
			order.pid = "old" + i;
			table.save(legacy, order, false);
		}
		legacy.close();
		start();
		// Row 60 reads back as old60, so the rows reached the pay database.
		assertEquals("old60", order(60).pid);
		// Opening at version 4 with no schema leaves the file as start left it, and its table is
		// now empty.
		SQLiteDatabase after = openDatabase("__com_zenletia_sdk_cache__.db", 4, null);
		assertEquals(0, table.queryIds(after, null).length);
	}

	@Test
	public void versionOnePayDatabaseGetsItsPayPlatformColumn() {
		controller.pause().stop().destroy();
		reset();
		activity.deleteDatabase("pay");
		// Builds a version-1 pay database whose PayOrder table lacks the payPlatform column,
		// holding one row with pay state 3 and delivery state 0.
		SQLiteDatabase old = openDatabase("pay", 1, null);
		old.execSQL("CREATE TABLE PayOrder (id INTEGER PRIMARY KEY, pid TEXT, pidType INTEGER, productId TEXT,"
				+ " serviceProductId TEXT, productType INTEGER, payId TEXT, payOrderId TEXT, payToken TEXT, payState INTEGER,"
				+ " serviceOrderId TEXT, servicePayState INTEGER, deliveryState INTEGER, apiRequestCount INTEGER,"
				+ " creTime INTEGER, modTime INTEGER)");
		old.execSQL("INSERT INTO PayOrder (id, pid, payState, deliveryState) VALUES (4, 'p4', 3, 0)");
		old.close();
		// start upgrades that file in place: the row stays, state queries find it, and the new
		// payPlatform column reads 0.
		start();
		assertEquals("p4", order(4).pid);
		assertEquals(1, PayOrderCache.getInstance().queryIdsByState(null, 0, new Object[]{3}, new Object[]{0}).length);
		assertEquals(0, order(4).payPlatform);
	}

	@Test
	public void tableConditionsWithInAndNull() {
		PayOrderCache cache = PayOrderCache.getInstance();
		// Three paid orders for p1 with pid type 1 differ only in their token; the second has
		// none.
		for (String token : new String[]{"t1", null, "t3"}) {
			PayOrder order = new PayOrder();
			order.pid = "p1";
			order.pidType = 1;
			order.payToken = token;
			order.payOrderId = "o";
			order.payState = OrderState.PAYED.getCode();
			cache.insertOrder(order);
		}
		// A null token parameter matches the row whose token is NULL, here the second one, id 2.
		assertEquals(2L, cache.queryProductRecord("p1", 1, null, "o")[0]);
		// Pid type 2 matches no row and gives null rather than an empty array.
		assertNull(cache.queryProductRecord("p1", 2, null, "o"));
		// The arrays act as sets: pay states 1 or 2 match all three rows and 3 matches none, and a
		// null pid with type 0 still matches these p1 rows.
		assertEquals(3, cache.queryIdsByState("p1", 1, new Object[]{1, 2}, new Object[]{0}).length);
		assertEquals(0, cache.queryIdsByState("p1", 1, new Object[]{3}, new Object[]{0}).length);
		assertEquals(3, cache.queryIdsByState(null, 0, new Object[]{2}, new Object[]{0, 2}).length);

		// updatePayResult writes only the values the result has.
		cache.updatePayResult(1, new BillingStandIn.Purchase(5, "1002", OrderState.FINISHED) {
			public String getPayToken() {
				return null;
			}
		});
		// The null token leaves t1 in place, while the order id GPA.5 and the FINISHED state are
		// written.
		assertEquals("t1", order(1).payToken);
		assertEquals("GPA.5", order(1).payOrderId);
		assertEquals(OrderState.FINISHED.getCode(), order(1).payState);
	}
}
