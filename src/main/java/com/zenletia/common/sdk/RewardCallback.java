/*
 * Callback for a reward outcome; SdkApi passes it with Boolean for reward videos.
 */
package com.zenletia.common.sdk;

public interface RewardCallback<T> {
	void onRewardResult(T result);
}
