// Stand-in for the ad network: banner, interstitial and rewarded video. It shows no ad; it logs
// and records what it was asked to show, and a rewarded video always reports watched.
package com.zenletia.stubs;

import android.util.Log;

import com.zenletia.common.sdk.RewardCallback;
import com.zenletia.internal.sdk.base.MainHandler;

import java.util.ArrayList;
import java.util.List;

public class AdsStandIn {
	public static AdsStandIn instance;
	public final List<String> shown = new ArrayList<>();

	public static AdsStandIn getInstance() {
		if (instance == null) {
			instance = new AdsStandIn();
		}
		return instance;
	}

	private void log(String what) {
		Log.i("AdsStandIn", what);
		shown.add(what);
	}

	public void showBanner(String position) {
		log("banner:" + position);
	}

	public void hideBanner() {
		log("hideBanner");
	}

	public void showInterstitial(String position) {
		log("interstitial:" + position);
	}

	public void showRewardVideo(String position, final RewardCallback<Boolean> callback) {
		log("rewardVideo:" + position);
		MainHandler.getInstance().post(new Runnable() {
			@Override
			public void run() {
				callback.onRewardResult(true);
			}
		});
	}
}
