package com.zenletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenletia.internal.sdk.login.LoginManagerImpl;
import com.zenletia.login.AutoLoginDialog;
import com.zenletia.login.LoginDialog;
import com.zenletia.sdk.login.LoginCallbackAdapter;
import com.zenletia.sdk.login.LoginListener;
import com.zenletia.sdk.login.LoginManager;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.ErrorInfo;
import com.zenletia.sdk.login.bean.UserInfo;
import com.zenletia.stubs.SignInStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginTest extends AppTest {
	/**
	 * Entries are "success:pid:plat" or "cancel", in the order they were reported.
	 */
	private final List<String> loginEvents = new ArrayList<>();

	private LoginDialog showLogin() {
		// The listener goes on the manager that is current at the call, so after a restart calling
		// showLogin again adds one to the new manager.
		login().addListener(new LoginCallbackAdapter() {
			public void onLoginSuccess(UserInfo user) {
				loginEvents.add("success:" + user.getPid() + ":" + user.getPlat());
			}

			public void onLoginCancel() {
				loginEvents.add("cancel");
			}
		});
		LoginManager.getInstance().login(activity);
		// The cast assumes login shows a LoginDialog synchronously, which makes it the latest
		// dialog.
		return (LoginDialog) ShadowDialog.getLatestDialog();
	}

	private static void signIn(LoginDialog dialog, String username, String password) {
		((EditText) dialog.findViewById(R.id.zenletia_username)).setText(username);
		((EditText) dialog.findViewById(R.id.zenletia_password)).setText(password);
		// Clicking the dialog's own button runs its checks and request just as a user's tap would.
		dialog.signInButton.performClick();
	}

	private String text(int id) {
		return activity.getString(id);
	}

	@Test
	public void accountLoginKeepsTheSessionAndTheLastCredentials() throws Exception {
		// Accounts map a username to a password and a pid, so a login as alice should report pid
		// p7.
		server.accounts.put("alice", new String[]{"secret1", "p7"});
		LoginDialog dialog = showLogin();
		// An empty username is caught locally with a toast and sends no request.
		signIn(dialog, "", "secret1");
		assertEquals(text(R.string.zenletia_login_toast_emptyUsernameOrPassword), ShadowToast.getTextOfLatestToast());
		signIn(dialog, "alice", "secret1");
		// The dialog closes only after the server answers, hence the wait.
		waitFor(() -> !dialog.isShowing());
		// Plat 1 marks the account login.
		assertEquals(Arrays.asList("success:p7:1"), loginEvents);
		assertEquals("p7", LoginManager.getInstance().getUserInfo().getPid());

		// After the restart the session is still there, and the next dialog comes filled with the
		// last username and password, so both were persisted.
		restart();
		assertTrue(LoginManager.getInstance().isLoggedIn());
		LoginDialog next = showLogin();
		assertEquals("alice", ((EditText) next.findViewById(R.id.zenletia_username)).getText().toString());
		assertEquals("secret1", ((EditText) next.findViewById(R.id.zenletia_password)).getText().toString());
	}

	@Test
	public void serverErrorIsShownAndTheButtonComesBack() throws Exception {
		server.accounts.put("bob", new String[]{"right", "p8"});
		LoginDialog dialog = showLogin();
		signIn(dialog, "bob", "wrong");
		// The button is disabled at once while the request is in flight.
		assertFalse(dialog.signInButton.isEnabled());
		// The button coming back marks the end of the failed request; the server's own message is
		// then the toast.
		waitFor(() -> dialog.signInButton.isEnabled());
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void usernameAndPasswordPatterns() throws Exception {
		// The patterns are static on LoginManagerImpl: an e-mail address passes, and a username
		// with an underscore does not.
		assertTrue(LoginManagerImpl.isValidUsername("bob@example.com"));
		assertFalse(LoginManagerImpl.isValidUsername("bob_1"));
		LoginDialog dialog = showLogin();
		String invalid = text(R.string.zenletia_login_toast_invalidUsernameOrPassword);
		// Each pair must be refused locally with the same invalid toast, for example bob_1 with
		// pw.
		for (String[] refused : new String[][]{{"bob_1", "pw"}, {"bob", "p w"}, {"bob", "p-w"}}) {
			// Resetting first makes the latest toast this attempt's rather than the previous
			// one's.
			ShadowToast.reset();
			signIn(dialog, refused[0], refused[1]);
			assertEquals(refused[0] + "/" + refused[1], invalid, ShadowToast.getTextOfLatestToast());
		}
		// An e-mail address and a password of word characters and dots reach the server.
		ShadowToast.reset();
		signIn(dialog, "bob@example.com", "p.w_1");
		waitFor(() -> dialog.signInButton.isEnabled());
		// The server has no such account, so its refusal shows the pair passed the local checks
		// and was sent.
		assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fastRegistrationLogsInByItselfAndKeepsAScreenshot() throws Exception {
		LoginDialog dialog = showLogin();
		dialog.autoRegisterButton.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AutoLoginDialog);
		AutoLoginDialog auto = (AutoLoginDialog) ShadowDialog.getLatestDialog();
		assertFalse(dialog.isShowing());
		assertEquals(auto.username, ((TextView) auto.findViewById(R.id.zenletia_username)).getText().toString());
		// The dialog holds the same password the server stored for the generated username.
		assertEquals(server.accounts.get(auto.username)[0], auto.password);
		String label = text(R.string.zenletia_login_btn_login);
		// The countdown is appended to the login label; it starts at 3 and drops by one per second
		// of looper time.
		assertEquals(label + 3, auto.loginButton.getText().toString());
		idleFor(1000);
		assertEquals(label + 2, auto.loginButton.getText().toString());
		// Three more seconds let the countdown run out and start the login without a click.
		idleFor(3000);
		waitFor(() -> LoginManager.getInstance().isLoggedIn());
		assertEquals(server.accounts.get(auto.username)[1], LoginManager.getInstance().getUserInfo().getPid());
		assertFalse(auto.isShowing());
		File[] pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		// Exactly one file is written to the app's external Pictures directory.
		assertEquals(1, pictures.length);
	}

	@Test
	public void cancelledFastLoginDoesNotLogInWhenTheCountdownEnds() throws Exception {
		showLogin().autoRegisterButton.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AutoLoginDialog);
		AutoLoginDialog auto = (AutoLoginDialog) ShadowDialog.getLatestDialog();
		// Cancelling before the countdown ends must stop it.
		auto.cancel();
		// 4000 ms is past the point where the countdown would have logged in, so zero attempts
		// shows it stopped.
		idleFor(4000);
		assertEquals(0, auto.loginAttempts);
		// Only the cancel is reported, not a success.
		assertEquals(Arrays.asList("cancel"), loginEvents);
	}

	@Test
	public void platformButtonsSignInOrComeBackOnCancel() {
		LoginDialog dialog = showLogin();
		View google = dialog.findViewById(R.id.zenletia_google);
		assertEquals(View.VISIBLE, google.getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.zenletia_twitter).getVisibility());
		// Platform 2 has no account to give yet, so the sign-in comes back: the button works
		// again, the login platform is back to 1 and no one is logged in.
		google.performClick();
		assertTrue(google.isEnabled());
		assertEquals(1, login().getLoginPlat());
		assertFalse(LoginManager.getInstance().isLoggedIn());

		((SignInStandIn) login().getPlatform(2)).giveAccount("g-1");
		google.performClick();
		assertEquals(Arrays.asList("success:g-1:2"), loginEvents);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void platformErrorOrRefusalLeavesTheDialogUsable() {
		LoginDialog dialog = showLogin();
		View google = dialog.findViewById(R.id.zenletia_google);
		View facebook = dialog.findViewById(R.id.zenletia_facebook);
		login().platforms.put(2, new SignInStandIn(2) {
			public void login(Activity activity, LoginListener listener) {
				listener.onLoginFailed(new ErrorInfo("Sign-in failed", null));
			}
		});
		google.performClick();
		// The failure message becomes the toast, and the newest dialog is not left showing.
		assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
		assertTrue(google.isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, login().getLoginPlat());
		// Refused: another platform's login is under way, or the platform is not registered.
		login().setLoginPlat(3);
		// With platform 3's login marked as under way, the google click does nothing and leaves
		// the button enabled.
		google.performClick();
		assertTrue(google.isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		login().setLoginPlat(1);
		// With platform 3 unregistered, the facebook click is refused in the same way.
		login().platforms.remove(3);
		facebook.performClick();
		assertTrue(facebook.isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forgotPasswordAndTheEyeButton() {
		LoginDialog dialog = showLogin();
		dialog.findViewById(R.id.zenletia_forget).performClick();
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://127.0.0.1:18731/reset", page.getDataString());

		EditText password = dialog.findViewById(R.id.zenletia_password);
		ImageButton eye = dialog.findViewById(R.id.zenletia_eye);
		// Each click flips the password between visible and hidden text, and swaps the icon
		// between eye1 and eye0 to match.
		eye.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		assertEquals(R.drawable.zenletia_login_ic_eye1, shadowOf(eye.getDrawable()).getCreatedFromResId());
		eye.performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		assertEquals(R.drawable.zenletia_login_ic_eye0, shadowOf(eye.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void cancellingTheDialogReportsACancel() {
		// Dialog.cancel delivers its cancel callback through a handler, so the looper must run
		// before the event is recorded.
		showLogin().cancel();
		idle();
		assertEquals(Arrays.asList("cancel"), loginEvents);
	}
}
