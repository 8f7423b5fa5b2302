/*
 * Public entry point for login. getInstance lazily creates a LoginManagerImpl under a class lock,
 * and callers then use it to query the session, register listeners and open the login or
 * password-reset screens.
 */
package com.zenletia.sdk.login;

import android.app.Activity;

import com.zenletia.internal.sdk.login.LoginManagerImpl;
import com.zenletia.sdk.login.bean.UserInfo;

public abstract class LoginManager {
	/**
	 * Public and writable so the tests can null it and get a fresh manager on the next
	 * getInstance.
	 */
	public static LoginManager instance;

	public static LoginManager getInstance() {
		if (instance == null) {
			synchronized (LoginManager.class) {
				if (instance == null) {
					instance = new LoginManagerImpl();
				}
			}
		}
		return instance;
	}

	public abstract boolean isLoggedIn();

	public abstract UserInfo getUserInfo();

	public abstract void addListener(LoginListener listener);

	public abstract void removeListener(LoginListener listener);

	/**
	 * True when the logged-in user has this pid and platform.
	 */
	public abstract boolean matchesUser(String pid, int plat);

	/**
	 * Shows the login dialog.
	 */
	public abstract void login(Activity activity);

	/**
	 * Opens the password-reset page that the config gives.
	 */
	public abstract void showForgotPassword(Activity activity);
}
