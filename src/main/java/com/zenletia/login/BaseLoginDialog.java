/*
 * Base for the login dialogs. onCreate makes the dialogs ignore outside touches and sizes them at
 * 320 dp wide, at most 380 dp tall, with 50 dp side padding.
 */
package com.zenletia.login;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenletia.internal.sdk.login.LoginManagerImpl;
import com.zenletia.sdk.base.ui.BaseDialog;
import com.zenletia.sdk.base.util.DisplayUtils;
import com.zenletia.sdk.login.LoginManager;

public class BaseLoginDialog extends BaseDialog {
    public BaseLoginDialog(Context context) {
        super(context);
    }

    /**
     * Subclasses call this so that a cancel, such as a back press, reaches onLoginCanceled; a
     * programmatic dismiss() after login does not count as a cancel.
     */
    public void setupCancelListener() {
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ((LoginManagerImpl) LoginManager.getInstance()).onLoginCanceled();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);

        int padding = (int) DisplayUtils.dpToPx(getContext(), 50);
        setContentPadding(padding, 0, padding, 0);
        setDialogWidth((int) DisplayUtils.dpToPx(getContext(), 320));
        setMinDialogHeight(0);
        setMaxDialogHeight((int) DisplayUtils.dpToPx(getContext(), 380));
    }
}
