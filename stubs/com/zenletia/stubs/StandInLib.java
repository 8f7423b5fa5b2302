// Stand-in lib named in the manifest: attaches the billing stand-in to PayController, registers the
// sign-in stand-ins for login platforms 2, 3 and 4, and the ads side's "user.noAds" feature.
package com.zenletia.stubs;

import android.content.Context;

import com.zenletia.internal.sdk.base.BaseSdkLib;
import com.zenletia.internal.sdk.base.FeatureRegistry;
import com.zenletia.internal.sdk.login.LoginManagerImpl;
import com.zenletia.internal.sdk.pay.PayController;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.pay.PayManager;

public class StandInLib extends BaseSdkLib {
	public StandInLib() {
		super("1.0");
	}

	@Override
	public String getName() {
		return "stubs";
	}

	@Override
	public void onCreate(Context context) {
		((PayController) PayManager.getInstance()).attachClient(new BillingStandIn());
		LoginManagerImpl login = (LoginManagerImpl) LoginManager.getInstance();
		for (int plat = 2; plat <= 4; plat++) {
			login.registerPlatform(new SignInStandIn(plat));
		}
		FeatureRegistry.getInstance().register("user.noAds");
	}
}
