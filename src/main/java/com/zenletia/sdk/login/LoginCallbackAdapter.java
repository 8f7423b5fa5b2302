/*
 * Implements every LoginListener callback as a no-op, so a listener overrides only the events it
 * handles, as LoginTest does with success and cancel.
 */
package com.zenletia.sdk.login;

import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

public class LoginCallbackAdapter implements LoginListener {
	@Override
	public void onLoginSuccess(UserInfo userInfo) {
	}

	@Override
	public void onLoginFailed(ErrorInfo errorInfo) {
	}

	@Override
	public void onLoginCancel() {
	}

	@Override
	public void onLogout() {
	}
}
