package com.zenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;
import com.zenletia.internal.sdk.pay.OrderMode;
import com.zenletia.internal.sdk.pay.OrderState;
import com.zenletia.internal.sdk.pay.PayController;
import com.zenletia.internal.sdk.pay.bean.PayOrder;
import com.zenletia.login.LoginDialog;
import com.zenletia.mergeplane.UnityPlayerActivity;
import com.zenletia.order.task.PayManager;
import com.zenletia.order.task.PayOrderCache;
import com.zenletia.sdk.login.R;
import com.zenletia.stubs.BillingStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseTest extends AppTest {
	/**
	 * Reads the stored order back by id; the unknown-product test relies on this giving null for
	 * an id that was never stored.
	 */
	private static PayOrder order(long id) {
		return PayOrderCache.getInstance().queryOrder(id);
	}

	/**
	 * Seeds an order as if billing had paid it: serviceProductId "1002" and payId "purchase-1"
	 * match the first purchase BillingStandIn makes (number 1), so its queryOrder can find it. The
	 * id that insertOrder assigns is returned.
	 */
	private static long storedOrder(String pid, int payState) {
		PayOrder order = new PayOrder();
		order.pid = pid;
		order.pidType = 1;
		order.productId = GEMS;
		order.serviceProductId = "1002";
		order.payId = "purchase-1";
		order.payState = payState;
		return PayOrderCache.getInstance().insertOrder(order);
	}

	/** The extras of the services started since the last call. */
	private List<String> startedServices() {
		List<String> started = new ArrayList<>();
		ShadowApplication app = shadowOf(activity.getApplication());
		// Each call empties the shadow queue, so a later call sees only newer starts; a
		// payOrderIds list shows as "ids[5]", a single payOrderId 1 shows as "id1", and an intent
		// with neither shows as "none".
		for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
			started.add(i.hasExtra("payOrderIds") ? "ids" + i.getSerializableExtra("payOrderIds")
					: i.hasExtra("payOrderId") ? "id" + i.getLongExtra("payOrderId", 0) : "none");
		}
		return started;
	}

	@Test
	public void purchaseWaitsForLoginThenIsPaidAndDelivered() throws Exception {
		// Account carol has password "pw" and pid "p9" on the server, and every billing purchase
		// comes back PAYED.
		server.accounts.put("carol", new String[]{"pw", "p9"});
		billing().answer(OrderState.PAYED);
		UnityPlayerActivity.InitSDK("Bridge");
		// No one is logged in yet, so the purchase waits behind the login dialog that the next
		// lines fill in.
		UnityPlayerActivity.IAP(GEMS, "OnBought");
		idle();
		LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.zenletia_username)).setText("carol");
		((EditText) dialog.findViewById(R.id.zenletia_password)).setText("pw");
		// Discards the services started so far, so the last assertion counts only those that
		// follow sign-in.
		startedServices();
		dialog.signInButton.performClick();
		// Sign-in and the order go through the server's loopback HTTP, so the test waits for the
		// result rather than idling once.
		waitFor(() -> !UnityPlayer.messages.isEmpty());
		assertEquals(Arrays.asList("Bridge.OnBought(" + GEMS + ")"), UnityPlayer.messages);
		assertEquals(Arrays.asList("success:" + GEMS), payEvents);
		// Order 1 is the first order stored; its pid "p9" comes from the server's Login answer for
		// carol.
		PayOrder order = order(1);
		assertEquals("p9", order.pid);
		assertEquals(OrderState.FINISHED.getCode(), order.payState);
		assertEquals(OrderMode.LOCAL.getCode(), order.deliveryState);
		assertEquals("purchase-1", order.payId);
		// Submitted at creation, on delivery and once the billing side finished it.
		assertEquals(Arrays.asList("id1", "id1", "id1"), startedServices());
	}

	@Test
	public void cancelledLoginFailsThePurchase() {
		// Without a login the purchase opens the dialog; cancelling it must end the purchase with
		// the reason "cancel login".
		UnityPlayerActivity.IAP(GEMS, "OnBought");
		idle();
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals(Arrays.asList("failed:" + GEMS + ":cancel login"), payEvents);
	}

	@Test
	public void unknownProductAndUnpaidPurchaseFail() {
		loginAs("p1");
		// The unknown SKU fails before any order is stored, so the GEMS purchase becomes order 1;
		// billing has no answer set, so it fails with "Not paid" and stays NONE.
		UnityPlayerActivity.IAP("no.such.sku", "OnBought");
		UnityPlayerActivity.IAP(GEMS, "OnBought");
		idle();
		assertEquals(Arrays.asList("failed:no.such.sku:Can't found productId:no.such.sku", "failed:" + GEMS + ":Not paid"),
				payEvents);
		assertEquals(OrderState.NONE.getCode(), order(1).payState);
		assertNull(order(2));
	}

	@Test
	public void paidOrderWithoutABillingResultIsAskedAgainTenSecondsLater() {
		loginAs("p1");
		long id = storedOrder("p1", OrderState.PAYED.getCode());
		BillingStandIn.Purchase purchase = new BillingStandIn.Purchase(1, "1002", OrderState.PENDING);
		billing().purchases.add(purchase);
		PayManager.getInstance().resumeOrder(id, null);
		assertEquals(Arrays.asList("success:" + GEMS, "delay:" + GEMS), payEvents);
		assertEquals(OrderState.PAYED.getCode(), order(id).payState);

		purchase.state = OrderState.PAYED;
		// After 9000 ms the retry has not yet run; the extra 1000 ms reaches ten seconds, the
		// purchase is now PAYED, and the query finishes and delivers it.
		idleFor(9000);
		assertEquals(OrderState.PAYED.getCode(), order(id).payState);
		idleFor(1000);
		assertEquals(OrderState.FINISHED.getCode(), order(id).payState);
		assertEquals(OrderMode.LOCAL.getCode(), order(id).deliveryState);
	}

	@Test
	public void ordersWaitWhileNoActivityIsStarted() {
		// Lets the one-second start of OrderService run first, so it does not mix with the queued
		// submit below.
		idleFor(1000);
		controller.pause().stop();
		startedServices();
		// While the activity is stopped, a submitted order is only queued; nothing is started
		// until the activity comes back and a second has passed.
		PayController.submitOrder(5);
		assertEquals(Arrays.asList(), startedServices());
		controller.restart();
		idleFor(1000);
		assertEquals(Arrays.asList("ids[5]"), startedServices());
		// Sent orders leave the queue: the next return to the foreground sends only the new one.
		controller.stop();
		PayController.submitOrder(6);
		controller.restart();
		idleFor(1000);
		assertEquals(Arrays.asList("ids[6]"), startedServices());
	}

	@Test
	public void orderStatesAndModesParseTheirCodes() {
		// parse reads the SDK's own codes and parseFromServiceCode reads the server's (0 is paid,
		// -1 is finished); a code that neither knows gives null.
		assertEquals(OrderState.PAYED, OrderState.parse(2));
		assertEquals(OrderState.PAYED, OrderState.parseFromServiceCode(0));
		assertEquals(OrderState.FINISHED, OrderState.parseFromServiceCode(-1));
		assertNull(OrderState.parse(9));
		assertNull(OrderState.parseFromServiceCode(3));
		assertEquals(OrderMode.LOCAL, OrderMode.parse(2));
		assertNull(OrderMode.parse(3));
	}

	@Test
	public void orderHandlerStates() {
		loginAs("p1");
		// An order that was never paid produces no event at all.
		PayManager.getInstance().resumeOrder(storedOrder("p1", OrderState.NONE.getCode()), null);
		assertEquals(Arrays.asList(), payEvents);
		// State 9 has no OrderState, and id 77 has no stored order, so the second failure has no
		// product to name (null).
		PayManager.getInstance().resumeOrder(storedOrder("p1", 9), null);
		PayManager.getInstance().resumeOrder(77, null);
		assertEquals(Arrays.asList("failed:" + GEMS + ":Invalid pay state code: 9", "failed:null:Can't find pay order: 77"),
				payEvents);
	}

	@Test
	public void loginChangedBetweenPaymentAndDeliveryIsNotDelivered() {
		// The logged-in pid p2 differs from the order's pid p1, so delivery is refused and
		// deliveryState stays NONE.
		loginAs("p2");
		long id = storedOrder("p1", OrderState.PAYED.getCode());
		PayManager.getInstance().resumeOrder(id, null);
		assertEquals("failed:" + GEMS + ":Login info changed.", payEvents.get(0));
		assertEquals(OrderMode.NONE.getCode(), order(id).deliveryState);
	}
}
