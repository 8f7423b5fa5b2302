/*
 * Shows a bare ProgressBar in a dialog the user cannot cancel, so it closes only when the code
 * that opened it calls dismiss.
 */
package com.zenletia.sdk.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A small spinner shown while a request is under way.
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context) {
		super(context);
		setCancelable(false);
		setContentView(new ProgressBar(context));
	}
}
