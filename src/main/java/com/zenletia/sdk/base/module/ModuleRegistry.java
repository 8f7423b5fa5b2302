/*
 * Singleton entry point that opens PayDbModule databases with SdkCore's context.
 */
package com.zenletia.sdk.base.module;

import com.zenletia.internal.sdk.base.SdkCore;
import com.zenletia.sdk.base.database.PayDbModule;

public class ModuleRegistry {
	public static ModuleRegistry instance;

	public static ModuleRegistry getInstance() {
		if (instance == null) {
			synchronized (ModuleRegistry.class) {
				if (instance == null) {
					instance = new ModuleRegistry();
				}
			}
		}
		return instance;
	}

	/**
	 * Opens the module's database at once with the SDK's context.
	 */
	public void register(PayDbModule module) {
		// SdkCore.start must have run, or the context is null. The module's onCreate or onUpgrade
		// runs on the calling thread before register returns.
		module.open(SdkCore.getInstance().getContext());
	}
}
