package com.zenletia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenletia.common.sdk.SdkApi;
import com.zenletia.common.sdk.SdkProvider;
import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.base.MainHandler;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.base.SdkCore;
import com.zenletia.internal.sdk.login.LoginManagerImpl;
import com.zenletia.internal.sdk.pay.PayController;
import com.zenletia.internal.sdk.pay.PendingOrderManager;
import com.zenletia.lifecycle.ActivityTracker;
import com.zenletia.mergeplane.UnityPlayerActivity;
import com.zenletia.order.task.PayOrderCache;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.sdk.pay.PayListener;
import com.zenletia.sdk.pay.PayManager;
import com.zenletia.sdk.pay.ProductRegistry;
import com.zenletia.stubs.AdsStandIn;
import com.zenletia.stubs.BillingStandIn;
import com.zenletia.stubs.GameServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the game as Android would, with the server stand-in on the config's port; every SDK
 * singleton is dropped first, so each test (and restart) begins from the start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String NO_ADS = "com.zenletia.mergeplane.noads";
	protected static final String GEMS = "com.zenletia.mergeplane.gems100";
	protected ActivityController<UnityPlayerActivity> controller;
	protected UnityPlayerActivity activity;
	protected GameServer server;
	/** What the game's pay listener was told, as "delay:sku", "success:sku" or "failed:sku:message". */
	protected final List<String> payEvents = new ArrayList<>();

	@Before
	public void startGame() throws Exception {
		// Reset runs first so the activity's setup builds fresh singletons instead of reusing a
		// previous test's.
		reset();
		start();
		// The server starts after the game, at the address in SdkConstants.TIT_API_URL. Clearing
		// failing makes every endpoint answer normally until a test calls fail.
		server = GameServer.startFor(SdkConstants.TIT_API_URL);
		server.failing.clear();
	}

	protected static void reset() {
		SdkCore.instance = null;
		SdkProvider.instance = null;
		LoginManager.instance = null;
		PayManager.instance = null;
		ProductRegistry.instance = null;
		com.zenletia.order.task.PayManager.instance = null;
		PayOrderCache.instance = null;
		PendingOrderManager.instance = null;
		ActivityTracker.instance = null;
		FeatureRegistry.instance = null;
		MainHandler.instance = null;
		AdsStandIn.instance = null;
		// Messages sent to Unity by a previous run are dropped as well.
		UnityPlayer.messages.clear();
	}

	protected void start() {
		// setup() takes the activity through create, start and resume, as a real launch would.
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
		// The listener is added after setup, so pay results reported during setup are not
		// recorded.
		new SdkApi(activity).setPayListener(new PayListener() {
			public void onBuyDelay(String sku) {
				payEvents.add("delay:" + sku);
			}

			public void onBuySuccess(String sku) {
				payEvents.add("success:" + sku);
			}

			public void onBuyFailed(String sku, Throwable error, String message) {
				payEvents.add("failed:" + sku + ":" + message);
			}

			public void onBuyCanceled(String sku) {
				payEvents.add("canceled:" + sku);
			}
		});
	}

	/** Stops the app and starts it again on the same files. */
	protected void restart() {
		// The old activity is torn down while its singletons still exist; start then builds fresh
		// ones over the kept data.
		controller.pause().stop().destroy();
		reset();
		start();
	}

	protected static LoginManagerImpl login() {
		// The cast ties the tests to the LoginManagerImpl that getInstance creates.
		return (LoginManagerImpl) LoginManager.getInstance();
	}

	protected static void loginAs(String pid) {
		// Reports a login straight to the manager with plat 1 and no username, skipping the dialog
		// and the server.
		login().notifyLoginSuccess(new UserInfo(pid, 1, null));
	}

	protected static BillingStandIn billing() {
		// Reaches the billing client through PayController's payClient field; the cast holds only
		// while that client is a BillingStandIn.
		return (BillingStandIn) ((PayController) PayManager.getInstance()).payClient;
	}

	protected static void idle() {
		// Runs every task already due on the paused main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		// Moves the looper clock on by millis and runs whatever falls due, such as delayed retries
		// and countdown ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper, moving its clock on by step ms a turn, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition, long step) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idleFor(step);
			// The real 5 ms sleep gives those threads a turn. With step 0, as the one-argument
			// form passes, each turn only runs tasks that are already due.
			Thread.sleep(5);
		}
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, 0);
	}
}
