/*
 * Hosts the Unity player and connects it to an SdkApi for ads and in-app purchases. onCreate
 * stores the instance in the static app field, which every static method called from Unity reads,
 * so those methods need onCreate to have run first. Results go back to Unity through
 * UnitySendMessage, aimed at the game object registered by InitSDK, using the callback method
 * names Unity passes with each purchase or reward call. Lifecycle, input and memory events are
 * forwarded to the UnityPlayer and, where relevant, to the SdkApi.
 */
package com.zenletia.mergeplane;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.zenletia.common.sdk.RewardCallback;
import com.zenletia.common.sdk.SdkApi;
import com.zenletia.common.sdk.SdkProvider;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.MultiWindowSupport;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {

    private static final String TAG = "GameAct";

    protected UnityPlayer mUnityPlayer;
    private SdkApi sdkApi;
    /**
     * Maps a sku to the Unity method to call when that purchase succeeds; a later IAP call for the
     * same sku replaces the earlier name.
     */
    private Map<String, String> iapOnCompleteMap;
    /**
     * The target of every UnitySendMessage; it stays null until the runnable posted by InitSDK has
     * run.
     */
    private String gameObjectName;

    // Setup activity layout
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        iapOnCompleteMap = new HashMap<>();
        sdkApi = SdkProvider.getInstance().create(this);
        // app is assigned before the player is created so that static calls from Unity can reach
        // this activity.
        app = this;

        // 支付
        sdkApi.setPayListener(new com.zenletia.sdk.pay.PayListener() {
            @Override
            public void onBuyDelay(String sku) {
                Log.d(TAG, "onBuyDelay: " + sku);
            }

            @Override
            public void onBuySuccess(String sku) {
                Log.d(TAG, "onBuySuccess: " + sku);
                // Only purchases started through IAP with a non-empty method name are reported to
                // Unity; delay, failure and cancel are only logged.
                String onCompleteName = iapOnCompleteMap.get(sku);
                if (!TextUtils.isEmpty(onCompleteName)) {
                    UnityPlayer.UnitySendMessage(gameObjectName, onCompleteName, sku);
                }
            }

            @Override
            public void onBuyFailed(String sku, Throwable error, String message) {
                Log.e(TAG, "onBuyFailed: " + sku + ", " + message, error);
            }

            @Override
            public void onBuyCanceled(String sku) {
                Log.d(TAG, "onBuyCanceled: " + sku);
            }
        });

        // The "unity" extra goes through updateUnityCommandLineArguments, which subclasses may
        // override, and is written back to the intent before UnityPlayer is constructed.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    // Quit Unity
    @Override
    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    public static boolean IsRemoveAds() {
        boolean removeAds = app.sdkApi.isRemoveAds();
        Log.d(TAG, "IsRemoveAds: " + removeAds);
        return removeAds;
    }

    /**
     * Unity调用，展示banner广告
     */
    public static void ShowBanner(String position) {
        Log.d(TAG, "ShowBanner: " + position);
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.sdkApi.showBanner(position);
            }
        });
    }

    /**
     * Unity调用，隐藏banner广告
     */
    public static void HideBanner() {
        // Unlike ShowBanner, this method calls the SDK directly on the calling thread, as
        // ShowInterstitial also does.
        Log.d(TAG, "HideBanner: ");
        app.sdkApi.hideBanner();
    }

    /**
     * Unity调用，展示插屏广告
     */
    public static void ShowInterstitial(String position) {
        Log.d(TAG, "ShowInterstitial: " + position);
        app.sdkApi.showInterstitial(position);
    }

    /**
     * Unity调用，展示奖励视频广告
     */
    public static void ShowRewardVideo(final String position, final String methodName) {
        Log.d(TAG, String.format("ShowRewardVideo: %s, %s", position, methodName));
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.sdkApi.showRewardVideo(position, new RewardCallback<Boolean>() {
                    @Override
                    public void onRewardResult(Boolean isCompleted) {
                        // Unity is called only for a true result, with position as the message
                        // argument; other results are dropped.
                        if (isCompleted) {
                            UnityPlayer.UnitySendMessage(app.gameObjectName, methodName, position);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unity调用，初始化SDK
     */
    public static void InitSDK(final String gameObjectName) {
        Log.d(TAG, "InitSDK: ");
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The assignment runs on the UI thread, so callbacks posted after it see the name.
                app.gameObjectName = gameObjectName;
            }
        });
    }

    /**
     * Unity调用，支付
     */
    public static void IAP(final String sku, final String onCompleteName) {
        Log.d(TAG, String.format("IAP: %s, %s", sku, onCompleteName));
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The callback name is stored before purchase() starts, so onBuySuccess can find
                // it.
                app.iapOnCompleteMap.put(sku, onCompleteName);
                app.sdkApi.purchase(sku);
            }
        });
    }

    private static UnityPlayerActivity app;

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent; it is then forwarded to the
        // SDK and to the player.
        setIntent(intent);
        sdkApi.onNewIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With a resizable window the player follows start and stop; otherwise it follows resume
        // and pause. Each of the four methods returns early in the mode it does not handle, so
        // only one pair drives the player.
        if (!MultiWindowSupport.getAllowResizableWindow(this))
            return;
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MultiWindowSupport.getAllowResizableWindow(this))
            return;
        mUnityPlayer.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!MultiWindowSupport.getAllowResizableWindow(this))
            return;
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MultiWindowSupport.getAllowResizableWindow(this))
            return;
        mUnityPlayer.resume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdkApi.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdkApi.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL is forwarded as lowMemory; other trim levels are
        // ignored.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events are injected into Unity here; other key events take normal
        // dispatch and reach Unity through onKeyDown and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onUnityPlayerQuitted() {
        // Quitting Unity ends the whole app process.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Unloading Unity keeps the process alive and only moves the task to the background.
        moveTaskToBack(true);
    }
}
