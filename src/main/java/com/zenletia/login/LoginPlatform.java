/*
 * Base for third-party login providers. Each provider carries an immutable platType, which
 * LoginDialog hands to the manager before calling login. onActivityResult does nothing unless a
 * subclass overrides it.
 */
package com.zenletia.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zenletia.sdk.login.LoginListener;

public abstract class LoginPlatform {
    public final int platType;

    public LoginPlatform(int platType) {
        this.platType = platType;
    }

    public abstract boolean isSupported();

    public abstract void init(Context context);

    public abstract void login(Activity activity, LoginListener listener);

    public abstract void cancel();

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }
}
