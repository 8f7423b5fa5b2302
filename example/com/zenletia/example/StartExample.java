/*
 * Runs the game's start-up path in one JUnit method under Robolectric. It reads the same config
 * asset the SDK reads, starts GameServer on that api_url, and brings UnityPlayerActivity through
 * its setup lifecycle. It then calls the activity's static entry points in the order a game would.
 * Between steps, run advances the paused main looper in 100 ms slices, so posted callbacks and
 * queued service starts get processed. describe flattens the visible view tree into text, and
 * print writes each result to both the log and stdout.
 */
package com.zenletia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.zenletia.internal.sdk.pay.OrderService;
import com.zenletia.login.LoginDialog;
import com.zenletia.mergeplane.UnityPlayerActivity;
import com.zenletia.sdk.base.util.JsonDecoder;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.base.util.StreamUtils;
import com.zenletia.stubs.AdsStandIn;
import com.zenletia.stubs.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the game under Robolectric, Android's stand-in here, and plays Unity's and the user's
 * part: the server stand-in on the config's port, UnityPlayerActivity as the launcher starts it,
 * InitSDK, IsRemoveAds, ShowBanner, ShowRewardVideo, then IAP of a product, which asks for a login
 * (a fast registration here). It starts OrderService when the app asks for it, and prints what
 * Unity received and what is on screen. An example, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/**
	 * Created by run on the first start request for OrderService, then reused, so every later
	 * intent reaches the same service instance through startCommand.
	 */
	private ServiceController<OrderService> orderService;

	@Test
	public void play() throws Exception {
		// Parses the config the same way SdkCore.start does, so GameServer is started for the same
		// api_url that SdkCore copies into TIT_API_URL.
		JsonNode config = JsonNode.parse(JsonDecoder.decode(new StreamUtils().readText(
				RuntimeEnvironment.getApplication().getAssets().open("zenletia_sdk_config.json"))));
		GameServer.startFor(config.get("api_url").asString());
		// setup() drives the activity through create, start and resume. The following run(1000)
		// lets posted work and any HTTP answers arrive before the screen is described.
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		run(1000);
		print("on screen", describe(activity.getWindow().getDecorView()));

		UnityPlayerActivity.InitSDK("GameManager");
		print("IsRemoveAds", String.valueOf(UnityPlayerActivity.IsRemoveAds()));
		UnityPlayerActivity.ShowBanner("bottom");
		UnityPlayerActivity.ShowRewardVideo("daily", "OnRewardVideo");
		// The cast after the next lines assumes the newest dialog after this call is a
		// LoginDialog; if no dialog was shown, the line that reads its window fails.
		UnityPlayerActivity.IAP("com.zenletia.mergeplane.gems100", "OnPurchased");
		run(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		print("on screen", describe(dialog.getWindow().getDecorView()));
		((LoginDialog) dialog).autoRegisterButton.performClick();
		// Gives the registration and whatever dialog follows it time to appear. The extra 5000 ms
		// afterwards lets purchase and reward callbacks finish before any results are read.
		run(1000);
		print("on screen", describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		run(5000);

		// Read only after the last run call, because every result arrives through callbacks posted
		// to the main looper.
		print("ads shown", AdsStandIn.getInstance().shown.toString());
		print("Unity received", UnityPlayer.messages.toString());
		// Only entries logged under the GameAct tag are printed, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameAct")) {
			print("game log", item.msg);
		}
	}

	/** Runs the main looper for the given time in steps, as the device would, starting OrderService when asked. */
	private void run(long millis) throws InterruptedException {
		// Each step sleeps 20 ms of real time so background HTTP threads can progress, then
		// advances the main looper by 100 ms. millis 1000 gives 10 steps, and a value that isn't a
		// multiple of 100 rounds up: 150 gives 2 steps.
		for (long t = 0; t < millis; t += 100) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent intent;
			// Drains every service start queued during this step, in order, so no startService
			// call waits for the next step.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// The service is built and created once, with the first intent. Later intents only
				// reach startCommand, always with flags 0 and startId 1.
				if (orderService == null) {
					orderService = Robolectric.buildService(OrderService.class, intent).create();
				}
				orderService.withIntent(intent).startCommand(0, 1);
			}
		}
	}

	/**
	 * An invisible view returns before recursion, so its whole subtree adds nothing to the text.
	 */
	private static String describe(View view) {
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder out = new StringBuilder();
		// A TextView with text prints as [text]. Any other view, including a TextView with empty
		// text, prints its content description as (desc) when it has one.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append('[').append(((TextView) view).getText()).append("] ");
		} else if (view.getContentDescription() != null) {
			out.append('(').append(view.getContentDescription()).append(") ");
		}
		// Children are described depth-first in child order, so the result reads in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(describe(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	private static void print(String what, String value) {
		Log.i("StartExample", what + ": " + value);
		System.out.println(what + ": " + value);
	}
}
