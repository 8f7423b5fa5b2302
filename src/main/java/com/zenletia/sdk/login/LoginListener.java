/*
 * Callbacks through which the login flow reports a success with the account, a failure with an
 * ErrorInfo, a cancel or a logout.
 */
package com.zenletia.sdk.login;

import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

public interface LoginListener {
	void onLoginSuccess(UserInfo userInfo);

	void onLoginFailed(ErrorInfo errorInfo);

	void onLoginCancel();

	void onLogout();
}
