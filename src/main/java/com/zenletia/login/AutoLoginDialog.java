/*
 * Shows a credentials dialog pre-filled with an account, counts down on the login button and then
 * logs in automatically unless the user has already pressed it. onCreate fills the fields from the
 * constructor arguments and wires the button to performLogin. It also starts the countdown and, on
 * the first layout pass, captures the dialog's root view into a bitmap that it hands to
 * ScreenshotSaver. performLogin posts a Login request and reports the outcome through the
 * LoginManagerImpl singleton. loginAttempts is the state shared between the button and the timer.
 */
package com.zenletia.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.login.LoginManagerImpl;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.ui.LoadingDialog;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

public class AutoLoginDialog extends BaseLoginDialog {
    public Button loginButton;
    public String username;
    public String password;
    /**
     * Incremented at the start of every performLogin call, whether or not the call succeeds; the
     * countdown logs in by itself only while this is still 0.
     */
    public int loginAttempts;

    public AutoLoginDialog(Context owner, String username, String password) {
        super(owner);
        this.username = username;
        this.password = password;
    }

    /**
     * The button is disabled before the request and re-enabled only on failure, so repeated taps
     * cannot send parallel Login requests; on success the dialog is dismissed instead.
     */
    private void performLogin() {
        loginAttempts++;
        loginButton.setEnabled(false);
        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();
        HttpClient.getInstance()
                .newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .param("func", "Login")
                .param("plat_type", 1L)
                .param("username", username)
                .param("password", password)
                .callback(new HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        loadingDialog.dismiss();
                        // Both dialogs are closed before the manager is notified, so the success
                        // path leaves no login UI behind.
                        AutoLoginDialog.this.dismiss();
                        LoginManagerImpl manager =
                                (LoginManagerImpl) LoginManager.getInstance();

                        UserInfo user = LoginManagerImpl.toUserInfo(response.data);
                        // The password is taken from the value used for the request, not from the
                        // response data.
                        user.setPassword(password);
                        manager.notifyLoginSuccess(user);
                    }

                    @Override
                    public void onFailure(HttpRequest request, HttpError error) {
                        loadingDialog.dismiss();
                        loginButton.setEnabled(true);
                        LoginManagerImpl manager =
                                (LoginManagerImpl) LoginManager.getInstance();
                        ErrorInfo err = LoginManagerImpl.toErrorInfo(error);
                        manager.notifyLoginError(err);
                        // A failure is reported three ways: to manager listeners, to the user
                        // through showError, and to the log under "Login". The dialog stays open
                        // so the user can retry with the button.
                        LoginManagerImpl.showError(getContext(), err);
                        LoginManagerImpl.logRequestError("Login", error);
                    }
                })
                .send();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupCancelListener();
        setContentView(R.layout.zenletia_login_dialog_login2);

        TextView edtUser = findViewById(R.id.zenletia_username);
        TextView edtPwd = findViewById(R.id.zenletia_password);

        edtUser.setText(username);
        edtPwd.setText(password);

        loginButton = findViewById(R.id.zenletia_login);
        loginButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performLogin();
                    }
                });
        // secondsLeft starts at 4 and is drawn by the instance initializer before start() runs.
        // onTick lowers it by one without reading millisUntilFinished, and onFinish forces it to
        // 0.
        new CountDownTimer(4000, 1000) {
            public int secondsLeft = 4;

            {
                updateButtonText();
            }

            public void updateButtonText() {
                Context context = getContext();
                String prefixText = context.getString(R.string.zenletia_login_btn_login);
                // With a prefix P and secondsLeft 2, the label is P immediately followed by 2 with
                // no separator; at 0 the label is just P.
                String finalText = secondsLeft > 0 ? prefixText + secondsLeft : prefixText;
                loginButton.setText(finalText);
            }

            @Override
            public void onFinish() {
                secondsLeft = 0;
                updateButtonText();
                // Auto-login fires only if no attempt has been made yet and the dialog is still
                // showing, so a user who already tapped or closed the dialog is not logged in
                // again.
                if (loginAttempts == 0 && isShowing()) {
                    performLogin();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                secondsLeft--;
                updateButtonText();
            }
        }.start();

        // This listener removes itself at the end of its first callback, so the capture runs once,
        // after the views have real sizes.
        final View rootView = getContentRoot();
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // From API 26 the window pixels are copied with PixelCopy into a
                                // bitmap the size of the root view; older versions read the view's
                                // drawing cache instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    int[] location = new int[2];
                                    rootView.getLocationInWindow(location);
                                    final int width = rootView.getWidth();
                                    final int height = rootView.getHeight();
                                    final Bitmap bitmap =
                                            Bitmap.createBitmap(
                                                    width, height, Bitmap.Config.ARGB_8888);
                                    // The source rectangle is in window coordinates. For example,
                                    // a root view at (40,100) sized 300x200 gives
                                    // Rect(40,100,340,300).
                                    Rect dest =
                                            new Rect(
                                                    location[0],
                                                    location[1],
                                                    location[0] + width,
                                                    location[1] + height);
                                    PixelCopy.request(
                                            getWindow(),
                                            dest,
                                            bitmap,
                                            new PixelCopy.OnPixelCopyFinishedListener() {
                                                @Override
                                                public void onPixelCopyFinished(int copyResult) {
                                                    // Only a successful copy is passed on; on any other
                                                    // result code the bitmap is recycled.
                                                    if (copyResult == PixelCopy.SUCCESS) {
                                                        new ScreenshotSaver(bitmap).save();
                                                    } else {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            },
                                            new Handler());
                                } else {
                                    rootView.setDrawingCacheBackgroundColor(Color.WHITE);
                                    rootView.setDrawingCacheQuality(
                                            View.DRAWING_CACHE_QUALITY_HIGH);
                                    rootView.setDrawingCacheEnabled(true);
                                    rootView.buildDrawingCache();
                                    final Bitmap bitmap =
                                            Bitmap.createBitmap(rootView.getDrawingCache());
                                    new ScreenshotSaver(bitmap).save();
                                    rootView.destroyDrawingCache();
                                    rootView.setDrawingCacheEnabled(false);
                                }
                                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
    }
}
