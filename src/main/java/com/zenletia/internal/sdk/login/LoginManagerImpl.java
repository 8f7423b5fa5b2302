/*
 * Holds the account state behind LoginManager. The constructor restores the last user from
 * SdkCore's preferences. Registered LoginPlatform handlers are kept by plat number, and success,
 * failure and cancel are broadcast to listeners. notifyLoginSuccess, notifyLoginError and
 * onLoginCanceled each reset loginPlat to 1, which is what SdkApi.onActivityResult reads to pick a
 * platform.
 */
package com.zenletia.internal.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseArray;
import android.widget.Toast;

import com.zenletia.internal.sdk.base.SdkCore;
import com.zenletia.login.LoginDialog;
import com.zenletia.login.LoginPlatform;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the session in the SDK's preferences, so that it is seen again at the next start.
 */
public class LoginManagerImpl extends LoginManager {
	public static Logger logger = new Logger("LoginManager");
	public final List<LoginListener> listeners = new ArrayList<>();
	public final SparseArray<LoginPlatform> platforms = new SparseArray<>();
	/**
	 * Null means logged out; isLoggedIn and matchesUser read only this field.
	 */
	public UserInfo userInfo;
	/** The platform whose login is under way; 1, the account login, when none is. */
	public int loginPlat = 1;

	public LoginManagerImpl() {
		// Needs SdkCore.start to have run, because getString reads its preferences.
		SdkCore core = SdkCore.getInstance();
		// A session is restored only when login.pid exists. login.plat is then parsed with
		// Integer.parseInt, so a missing or non-numeric value throws here.
		if (core.getString("login.pid") != null) {
			userInfo = new UserInfo(core.getString("login.pid"), Integer.parseInt(core.getString("login.plat")),
					core.getString("login.username"));
		}
	}

	public static UserInfo toUserInfo(JsonNode data) {
		return new UserInfo(data.get("pid").asString(), data.get("plat_type").asInt(1), data.get("username").asString());
	}

	public static ErrorInfo toErrorInfo(HttpError error) {
		// Keeps message and cause; the error code is not carried over.
		return new ErrorInfo(error.message, error.cause);
	}

	public static void showError(Context context, ErrorInfo error) {
		Toast.makeText(context, error.getMsg(), Toast.LENGTH_SHORT).show();
	}

	public static void logRequestError(String func, HttpError error) {
		// code is null for network or parse failures as HttpRequest builds them, so the logged
		// text then shows null.
		logger.error(func + " failed: " + error.code + " " + error.message, error.cause);
	}

	/**
	 * An e-mail address.
	 */
	public static boolean isValidUsername(String username) {
		// matches() tests the whole string, so an address with surrounding spaces fails.
		return username != null && Patterns.EMAIL_ADDRESS.matcher(username).matches();
	}

	/**
	 * Registers a platform's sign-in for its plat number, when it is supported here.
	 */
	public void registerPlatform(LoginPlatform platform) {
		// An unsupported platform is neither initialised nor stored, so getPlatform returns null
		// for its plat and SdkApi skips it.
		if (platform.isSupported()) {
			platform.init(SdkCore.getInstance().getContext());
			// A later platform with the same platType replaces the earlier one.
			platforms.put(platform.platType, platform);
		}
	}

	public LoginPlatform getPlatform(int plat) {
		return platforms.get(plat);
	}

	public int getLoginPlat() {
		return loginPlat;
	}

	public void setLoginPlat(int plat) {
		loginPlat = plat;
	}

	/**
	 * Saves pid, plat and username so the constructor can restore the session at the next start.
	 */
	public void notifyLoginSuccess(UserInfo user) {
		userInfo = user;
		loginPlat = 1;
		SdkCore core = SdkCore.getInstance();
		core.putString("login.pid", user.getPid());
		core.putString("login.plat", String.valueOf(user.getPlat()));
		core.putString("login.username", user.username);
		// The last username and password are kept only for a user with a non-empty username.
		if (!TextUtils.isEmpty(user.username)) {
			core.putString("login.lastUsername", user.username);
			core.putString("login.lastPassword", user.password);
		}
		// Iterates over a copy, so a listener may add or remove listeners during its callback.
		for (LoginListener listener : new ArrayList<>(listeners)) {
			listener.onLoginSuccess(user);
		}
	}

	public void notifyLoginError(ErrorInfo error) {
		loginPlat = 1;
		for (LoginListener listener : new ArrayList<>(listeners)) {
			listener.onLoginFailed(error);
		}
	}

	public void onLoginCanceled() {
		loginPlat = 1;
		for (LoginListener listener : new ArrayList<>(listeners)) {
			listener.onLoginCancel();
		}
	}

	@Override
	public boolean isLoggedIn() {
		return userInfo != null;
	}

	@Override
	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public void addListener(LoginListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(LoginListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean matchesUser(String pid, int plat) {
		// True only for the current user: pid is compared null-safely and plat exactly. Always
		// false when logged out.
		return userInfo != null && TextUtils.equals(pid, userInfo.getPid()) && plat == userInfo.getPlat();
	}

	@Override
	public void login(Activity activity) {
		new LoginDialog(activity).show();
	}

	@Override
	public void showForgotPassword(Activity activity) {
		// forget_url comes from the config asset. ACTION_VIEW leaves the choice of app to the
		// system, and startActivity throws ActivityNotFoundException if no app can handle it.
		String url = SdkCore.getInstance().getConfig().get("forget_url").asString();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
