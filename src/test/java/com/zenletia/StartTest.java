/*
 * Tests of what the app does on start and how the activity wires the Unity player to the SDK. They
 * cover the configured API URL, the pay controller being started, the product table, and the
 * player view. The activity must forward input and lifecycle calls to the player in order, and
 * OrderService must start a second after launch. The remaining tests check that Unity's static
 * entry points reach the ads, the reward callback, the remove-ads flag and the billing client's
 * onActivityResult.
 */
package com.zenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.pay.OrderService;
import com.zenletia.internal.sdk.pay.OrderState;
import com.zenletia.internal.sdk.pay.PayController;
import com.zenletia.mergeplane.UnityPlayerActivity;
import com.zenletia.sdk.pay.PayManager;
import com.zenletia.stubs.AdsStandIn;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {
	@Test
	public void startRunsTheSdkAndShowsThePlayer() {
		assertEquals("http://127.0.0.1:18731/api", SdkConstants.TIT_API_URL);
		PayController pay = (PayController) PayManager.getInstance();
		assertTrue(pay.started);
		assertNotNull(billing());
		// The NO_ADS pay id must map to product "1001" in the loaded product table.
		assertEquals("1001", PayManager.getInstance().getProductByPayId(NO_ADS).getId());
		// The player is the first child of the content view, which is what setContentView
		// produces.
		UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(player.isShown());
		// The first started activity starts OrderService a second later.
		idleFor(1000);
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(OrderService.class.getName(), service.getComponent().getClassName());

		// Each of the following calls must reach the player; the stub records key and touch events
		// by class name, through injectEvent.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		activity.onWindowFocusChanged(true);
		activity.onConfigurationChanged(new Configuration());
		activity.onTrimMemory(UnityPlayerActivity.TRIM_MEMORY_RUNNING_CRITICAL);
		controller.newIntent(new Intent("again"));
		// Stop adds no player event, so the expected list goes straight from "pause" to "destroy";
		// "resume" was recorded when the activity started.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("resume", "KeyEvent", "MotionEvent", "windowFocusChanged:true",
				"configurationChanged", "lowMemory", "newIntent", "pause", "destroy"), player.events);
	}

	@Test
	public void rewardVideoWatchedReachesUnity() {
		// InitSDK names the Unity object that gets callbacks, so the reward arrives as
		// "Bridge.OnRewarded(shop)".
		UnityPlayerActivity.InitSDK("Bridge");
		UnityPlayerActivity.ShowRewardVideo("shop", "OnRewarded");
		idle();
		assertEquals(Arrays.asList("Bridge.OnRewarded(shop)"), UnityPlayer.messages);
	}

	@Test
	public void bannersAndInterstitialsReachTheAds() {
		UnityPlayerActivity.ShowBanner("bottom");
		UnityPlayerActivity.HideBanner();
		UnityPlayerActivity.ShowInterstitial("level");
		idle();
		assertEquals(Arrays.asList("banner:bottom", "hideBanner", "interstitial:level"), AdsStandIn.getInstance().shown);
	}

	@Test
	public void removeAdsOnceTheSameUserBoughtIt() throws Exception {
		// Remove-ads must be false before any purchase, and buying GEMS must not turn it on.
		assertFalse(UnityPlayerActivity.IsRemoveAds());
		loginAs("p1");
		billing().answer(OrderState.PAYED);
		UnityPlayerActivity.IAP(GEMS, "OnBought");
		idle();
		assertFalse(UnityPlayerActivity.IsRemoveAds());
		UnityPlayerActivity.IAP(NO_ADS, "OnBought");
		idle();
		assertTrue(UnityPlayerActivity.IsRemoveAds());
		// The flag must still be set after a restart, since it comes from the same user's stored
		// purchase.
		restart();
		assertTrue(UnityPlayerActivity.IsRemoveAds());
	}

	@Test
	public void activityResultReachesThePayClient() {
		// Request code 7 must reach the billing client's onActivityResult, which records it in
		// place of its initial -1.
		activity.startActivityForResult(new Intent("pick"), 7);
		shadowOf(activity).receiveResult(new Intent("pick"), UnityPlayerActivity.RESULT_OK, new Intent());
		assertEquals(7, billing().lastRequestCode);
	}
}
