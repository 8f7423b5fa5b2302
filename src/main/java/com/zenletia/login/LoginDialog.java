/*
 * Main login screen, offering account login with remembered credentials, one-tap fast
 * registration, and third-party buttons enabled by the "ad_login" config array. Account login
 * checks the fields locally and then posts a Login request. Fast registration posts FastReg and,
 * on success, replaces this dialog with an AutoLoginDialog that carries the issued credentials.
 * Platform buttons delegate to a LoginPlatform obtained from the manager. Every path reports
 * through the LoginManagerImpl singleton and keeps its own button disabled while it runs.
 */
package com.zenletia.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenletia.internal.sdk.base.SdkConstants;
import com.zenletia.internal.sdk.base.SdkCore;
import com.zenletia.internal.sdk.login.LoginManagerImpl;
import com.zenletia.sdk.base.http.HttpCallback;
import com.zenletia.sdk.base.http.HttpClient;
import com.zenletia.sdk.base.http.HttpError;
import com.zenletia.sdk.base.http.HttpRequest;
import com.zenletia.sdk.base.http.HttpResponse;
import com.zenletia.sdk.base.ui.LoadingDialog;
import com.zenletia.sdk.base.util.JsonNode;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginDialog extends BaseLoginDialog {
    public Logger logger = new Logger("LoginDialog");
    public Button signInButton;
    public Button autoRegisterButton;

    /**
     * The activity is stored as owner because platform logins and the forgot-password screen
     * receive getOwnerActivity(), not the dialog context.
     */
    public LoginDialog(Activity activity) {
        super(activity);
        setOwnerActivity(activity);
    }

    /**
     * plat is the code bound to the tapped button (2, 3 or 4). The attempt starts only if the
     * manager has a platform for that code and its current login plat is 1.
     */
    private void startPlatformLogin(View button, int plat) {
        button.setEnabled(false);
        LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();
        final LoginManagerImpl manager =
                (LoginManagerImpl) LoginManager.getInstance();
        LoginPlatform platform = manager.getPlatform(plat);
        // Both early returns undo the disable and hide the loading dialog, leaving the screen as
        // it was before the tap.
        if (platform == null) {
            loadingDialog.dismiss();
            button.setEnabled(true);
            return;
        }
        if (manager.getLoginPlat() != 1) {
            loadingDialog.dismiss();
            button.setEnabled(true);
            return;
        }
        // The manager's login plat is switched to the platform's platType before login starts;
        // onLoginCancel puts back 1, the value the check above requires before another attempt can
        // begin.
        manager.setLoginPlat(platform.platType);
        platform.login(getOwnerActivity(), new LoginCallbackAdapter() {
            @Override
            public void onLoginSuccess(UserInfo userSession) {
                loadingDialog.dismiss();
                LoginDialog.this.dismiss();
                manager.notifyLoginSuccess(userSession);
            }

            @Override
            public void onLoginFailed(ErrorInfo error) {
                loadingDialog.dismiss();
                button.setEnabled(true);
                manager.notifyLoginError(error);
                LoginManagerImpl.showError(getContext(), error);
            }

            // Cancellation is not reported to the manager as an error; it only restores the UI and
            // the login plat.
            @Override
            public void onLoginCancel() {
                loadingDialog.dismiss();
                button.setEnabled(true);
                manager.setLoginPlat(1);
            }
        });
    }

    /**
     * Sends FastReg with no credentials. The response data must contain "username" and "password",
     * which go unchanged to a new AutoLoginDialog.
     */
    private void fastRegister() {
        autoRegisterButton.setEnabled(false);
        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.show();
        HttpClient.getInstance()
                .newRequest()
                .url(SdkConstants.TIT_API_URL)
                .post()
                .param("func", "FastReg")
                .param("plat_type", 1L)
                .callback(new HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest request, HttpResponse response) {
                        loadingDialog.dismiss();
                        LoginDialog.this.dismiss();
                        String username = response.data.get("username").asString();
                        String password = response.data.get("password").asString();
                        // This dialog is dismissed and not reopened; from here on, the
                        // AutoLoginDialog's countdown or button performs the actual login.
                        new AutoLoginDialog(getContext(), username, password).show();
                    }

                    @Override
                    public void onFailure(HttpRequest request, HttpError error) {
                        loadingDialog.dismiss();
                        autoRegisterButton.setEnabled(true);
                        LoginManagerImpl manager =
                                (LoginManagerImpl) LoginManager.getInstance();
                        ErrorInfo err = LoginManagerImpl.toErrorInfo(error);
                        manager.notifyLoginError(err);
                        LoginManagerImpl.showError(getContext(), err);
                        LoginManagerImpl.logRequestError("FastReg", error);
                    }
                })
                .send();
    }

    /**
     * Sends the same request as AutoLoginDialog.performLogin, but with the typed credentials, and
     * signInButton is the button held disabled during the request.
     */
    private void accountLogin(final String username, final String password) {
        signInButton.setEnabled(false);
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
                        LoginDialog.this.dismiss();

                        LoginManagerImpl manager =
                                (LoginManagerImpl) LoginManager.getInstance();

                        UserInfo user = LoginManagerImpl.toUserInfo(response.data);
                        user.setPassword(password);
                        manager.notifyLoginSuccess(user);
                    }

                    @Override
                    public void onFailure(HttpRequest request, HttpError error) {
                        loadingDialog.dismiss();
                        signInButton.setEnabled(true);
                        LoginManagerImpl manager =
                                (LoginManagerImpl) LoginManager.getInstance();
                        ErrorInfo err = LoginManagerImpl.toErrorInfo(error);
                        manager.notifyLoginError(err);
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
        setContentView(R.layout.zenletia_login_dialog_login);

        final EditText edtUser = findViewById(R.id.zenletia_username);
        // The fields are pre-filled from SdkCore's stored "login.lastUsername" and
        // "login.lastPassword" values.
        edtUser.setText(SdkCore.getInstance().getString("login.lastUsername"));
        final EditText edtPwd = findViewById(R.id.zenletia_password);
        edtPwd.setText(SdkCore.getInstance().getString("login.lastPassword"));

        final ImageButton eye = findViewById(R.id.zenletia_eye);

        signInButton = findViewById(R.id.zenletia_signIn);
        signInButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the username is trimmed; the password is used exactly as typed.
                        final String username = edtUser.getText().toString().trim();
                        final String password = edtPwd.getText().toString();
                        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                            Toast.makeText(
                                            getContext(),
                                            R.string.zenletia_login_toast_emptyUsernameOrPassword,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        // A username passes if it is only ASCII letters and digits, or if
                        // LoginManagerImpl.isValidUsername accepts it. A password must consist of
                        // word characters and dots. For example, "abc_1" fails the first pattern
                        // and depends on isValidUsername, while the password "p.ss_1" passes.
                        // Empty values were already rejected above.
                        Pattern enRegex = Pattern.compile("[a-zA-Z0-9]*");
                        Matcher usernameMatcher = enRegex.matcher(username);
                        Matcher passwordMatcher = Pattern.compile("[\\w\\.]*").matcher(password);

                        if ((!(usernameMatcher.matches()
                                        || LoginManagerImpl.isValidUsername(username))
                                || !passwordMatcher.matches())) {
                            Toast.makeText(
                                            getContext(),
                                            R.string.zenletia_login_toast_invalidUsernameOrPassword,
                                            Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                        accountLogin(username, password);
                    }
                });
        findViewById(R.id.zenletia_forget)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoginManager.getInstance().showForgotPassword(getOwnerActivity());
                            }
                        });
        eye.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Visibility is read from the VISIBLE_PASSWORD variation bit, and each tap
                        // flips between the two input types. The icon becomes eye0 when switching
                        // to hidden and eye1 when switching to visible.
                        int inputType = edtPwd.getInputType();
                        boolean passwordVisible = (inputType & InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                                == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                        eye.setImageResource(
                                passwordVisible ? R.drawable.zenletia_login_ic_eye0 : R.drawable.zenletia_login_ic_eye1);
                        // The caret position is saved before setInputType and restored afterwards,
                        // so the caret stays in place across the toggle.
                        int selectionEnd = edtPwd.getSelectionEnd();
                        edtPwd.setInputType(
                                passwordVisible
                                        ? InputType.TYPE_CLASS_TEXT
                                                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                                        : InputType.TYPE_CLASS_TEXT
                                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        edtPwd.setSelection(selectionEnd);
                    }
                });
        autoRegisterButton = findViewById(R.id.zenletia_autoRegister);
        autoRegisterButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginDialog.this.fastRegister();
                    }
                });

        View bottom = findViewById(R.id.zenletia_bottom);
        final ImageButton googleButton = findViewById(R.id.zenletia_google);
        googleButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPlatformLogin(v, 2);
                    }
                });
        final ImageButton facebookButton = findViewById(R.id.zenletia_facebook);
        facebookButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPlatformLogin(v, 3);
                    }
                });
        final ImageButton twitterButton = findViewById(R.id.zenletia_twitter);
        twitterButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPlatformLogin(v, 4);
                    }
                });

        // Each "ad_login" entry is read as an int, defaulting to 0. The value 1 is skipped; 2, 3
        // and 4 make the zenletia_google, zenletia_facebook and zenletia_twitter buttons visible
        // along with the bottom bar; any other value is logged. For example, [1,3] shows only
        // zenletia_facebook and the bar, while [1] makes nothing visible.
        JsonNode loginPlats = SdkCore.getInstance().getConfig().get("ad_login");
        for (int i = 0; i < loginPlats.size(); i++) {
            int plat = loginPlats.get(i).asInt(0);
            switch (plat) {
                case 1:
                    // continue skips the bottom.setVisibility call, so entries of 1 or unknown
                    // codes never show the bar on their own.
                    continue;
                case 2:
                    googleButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    facebookButton.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    twitterButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    logger.warn("Unknown plat: " + plat, null);
                    continue;
            }
            bottom.setVisibility(View.VISIBLE);
        }
    }
}
