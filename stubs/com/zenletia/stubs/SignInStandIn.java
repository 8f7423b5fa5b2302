// Stand-in for a platform's sign-in service (login platforms 2, 3 and 4). It reports a cancel,
// unless a test's own call gave it an account, which it then reports as signed in.
package com.zenletia.stubs;

import android.app.Activity;
import android.content.Context;

import com.zenletia.login.LoginPlatform;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.bean.UserInfo;

public class SignInStandIn extends LoginPlatform {
	public String accountPid;

	public SignInStandIn(int platType) {
		super(platType);
	}

	/** A test's own call: the next sign-in succeeds as this account. */
	public void giveAccount(String pid) {
		accountPid = pid;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public void init(Context context) {
	}

	@Override
	public void login(Activity activity, LoginListener listener) {
		if (accountPid == null) {
			listener.onLoginCancel();
		} else {
			listener.onLoginSuccess(new UserInfo(accountPid, platType, null));
		}
	}

	@Override
	public void cancel() {
	}
}
