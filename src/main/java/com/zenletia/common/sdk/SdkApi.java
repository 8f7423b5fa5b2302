/*
 * The game's activity holds one SdkApi per activity, created by SdkProvider.create. Purchases go
 * to PayManager, and the no-ads flag comes from FeatureRegistry. Banner, interstitial and reward
 * calls go straight to AdsStandIn. setPayListener adapts PayManager's four-callback listener to
 * the game's three results. onActivityResult fans each result out to PayManager and then to
 * whichever LoginPlatform is current.
 */
package com.zenletia.common.sdk;

import android.app.Activity;
import android.content.Intent;

import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.login.LoginManagerImpl;
import com.zenletia.login.LoginPlatform;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.pay.PayListener;
import com.zenletia.sdk.pay.PayManager;
import com.zenletia.stubs.AdsStandIn;

/**
 * What the game's activity calls: purchases, the no-ads switch, ads and the activity's events.
 */
public class SdkApi {
	public Logger logger = new Logger("SdkApi");
	public final Activity activity;

	public SdkApi(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Hands the pay results to the game: success, error, and pending or progress as a delay.
	 */
	public void setPayListener(final PayListener listener) {
		PayManager.getInstance().addListener(new com.zenletia.order.task.PayManager.PayListener() {
			@Override
			public void onProgress(String productId) {
				listener.onBuyDelay(productId);
			}

			@Override
			public void onSuccess(String productId) {
				listener.onBuySuccess(productId);
			}

			@Override
			public void onError(String productId, Throwable e, String msg) {
				listener.onBuyFailed(productId, e, msg);
			}

			@Override
			public void onPending(String productId) {
				listener.onBuyDelay(productId);
			}
		});
	}

	public boolean isRemoveAds() {
		// A missing user.noAds feature counts as ads on. Otherwise the stored preference decides,
		// so a value set once survives a restart.
		FeatureRegistry.Feature noAds = FeatureRegistry.getInstance().find("user.noAds");
		return noAds != null && noAds.get();
	}

	public void purchase(String sku) {
		// Uses the activity this SdkApi was created with, not whichever activity is in front now.
		PayManager.getInstance().pay(activity, sku);
	}

	public void showBanner(String position) {
		AdsStandIn.getInstance().showBanner(position);
	}

	public void hideBanner() {
		AdsStandIn.getInstance().hideBanner();
	}

	public void showInterstitial(String position) {
		AdsStandIn.getInstance().showInterstitial(position);
	}

	public void showRewardVideo(String position, RewardCallback<Boolean> callback) {
		AdsStandIn.getInstance().showRewardVideo(position, callback);
	}

	/**
	 * Goes on to PayManager and to the login platform in use.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PayManager always sees the result first, whatever the requestCode.
		PayManager.getInstance().onActivityResult(activity, requestCode, resultCode, data);
		// The cast requires LoginManager.getInstance() to be a LoginManagerImpl; any other
		// LoginManager throws ClassCastException here.
		LoginManagerImpl login = (LoginManagerImpl) LoginManager.getInstance();
		// getLoginPlat returns 1 unless a platform login is under way, so plat 1 receives results
		// only if a platform was registered with platType 1.
		LoginPlatform platform = login.getPlatform(login.getLoginPlat());
		if (platform != null) {
			platform.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onNewIntent(Intent intent) {
		logger.debug("onNewIntent: " + intent);
	}

	public void onRestart() {
		logger.debug("onRestart");
	}

	/**
	 * Only logged; permission results go nowhere else.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		logger.debug("onRequestPermissionsResult: " + requestCode);
	}
}
