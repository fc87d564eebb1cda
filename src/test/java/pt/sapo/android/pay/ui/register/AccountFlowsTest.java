/*
 * Robolectric tests of the account flows against the in-process Backend: log in, register, unlock
 * with the PIN, set and change the PIN, and verify a new device with an SMS code. Other tests
 * reuse the static helpers: logIn drives Launcher and Login and hands the result back, and press
 * taps PIN pad keys found by their text. Robolectric does not deliver results between activities,
 * so each test calls back after a child finishes and only then reads the parent's next screen.
 * Assertions read the backend's State directly: devices, sessions, PIN tries, users and the SMS
 * log.
 */
package pt.sapo.android.pay.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.ValidateDevice;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

/** Log in, register, PIN session, set and change the PIN, verify the device. */
public class AccountFlowsTest extends AppTest {

	/** Hands the finished child's result back to the parent, as Android does. */
	public static void back(Activity parent, Activity child) {
		ShadowActivity c = shadowOf(child);
		// Call this only once the child has finished. The parent gets whatever result code and
		// data the child set, or the defaults if it set none.
		shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
	}

	public static Login typeLogin(Login login, String user, String pwd) {
		((EditText) login.findViewById(R.id.email)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(pwd);
		// Only types and taps. Callers wait for the outcome themselves.
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	/** Logs in from the app's start; returns the launcher with Login's result handed back. */
	public static Launcher logIn(String user, String pwd) throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Login login = typeLogin(follow(launcher), user, pwd);
		waitUntil(login::isFinishing);
		back(launcher, login);
		return launcher;
	}

	public static AlertDialog dialog() {
		// ProgressDialog extends AlertDialog, so this may return a progress dialog. It returns
		// null before any alert has been shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for an alert (not a progress dialog) to show; returns its message. */
	public static String waitDialog() {
		waitUntil(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** Taps OK on the latest alert. */
	public static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted, such as dismissing the dialog or starting the
		// next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static View findButton(View v, String text) {
		// An invisible view hides its whole subtree, so the keys of a hidden pad are never
		// matched.
		if (v.getVisibility() != View.VISIBLE) return null;
		// contentEquals compares the button's CharSequence with the string whatever the text's
		// class, for example a Spanned.
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
		// The search goes depth first in child order, and the first match wins; null means no
		// visible button had the text.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View b = findButton(((ViewGroup) v).getChildAt(i), text);
			if (b != null) return b;
		}
		return null;
	}

	/** Taps the keys of the PIN pad that show these digits. */
	public static void press(Activity a, String digits) {
		for (char c : digits.toCharArray()) {
			// Each character is one tap, so "1234" is four taps. A digit with no key makes
			// findButton return null, and the tap then throws.
			findButton(a.getWindow().getDecorView(), String.valueOf(c)).performClick();
		}
	}

	static String screen(Activity a) {
		return visibleText(a.getWindow().getDecorView());
	}

	static String next(Activity a) {
		// Takes the intent off the queue, so a second call sees the next started activity.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static State.User ana(boolean verifiedDevice) {
		State.User ana = Backend.state().user("ana@example.com");
		// Reading Ana through this also sets the flag, so callers pass the value the test needs
		// even when they only inspect her.
		ana.newDevicesVerified = verifiedDevice;
		return ana;
	}

	static String lastCode() {
		List<String[]> sms = Backend.state().sms;
		String t = sms.get(sms.size() - 1)[1];
		// The code is the last six characters of the newest SMS text. An empty log throws.
		return t.substring(t.length() - 6);
	}

	static void submitCode(ValidateDevice validate, String code) {
		((EditText) validate.findViewById(android.R.id.edit)).setText(code);
		validate.findViewById(R.id.confirmBtn).performClick();
	}

	@Test
	public void logInGoesHome() throws Exception {
		ana(true);
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Login login = typeLogin(follow(launcher), "Ana@Example.com", "ana12345");
		waitUntil(login::isFinishing);
		assertEquals(-4, shadowOf(login).getResultCode());
		// The stored auth token is the key of her only device.
		assertEquals(ana(true).devices.values().iterator().next().authKey, SharedPreferencesManager.getAuthToken(login));
		back(launcher, login);
		assertEquals(Home.class.getName(), next(launcher));
	}

	@Test
	public void registerThenLogIn() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Login login = follow(launcher);
		login.onRegisterClick(null);
		back(launcher, login);
		Register register = follow(launcher);
		String[] form = { "Rui Costa", "rui@example.com", "rui12345", "rui12345", "913000111", "234567890" };
		int[] ids = { R.id.name, R.id.email, R.id.pwd, R.id.pwd_2, R.id.phone, R.id.nif };
		for (int i = 0; i < ids.length; i++) ((EditText) register.findViewById(ids[i])).setText(form[i]);
		((CheckBox) register.findViewById(R.id.cb_tc)).setChecked(true);
		findButton(register.getWindow().getDecorView(), "Register").performClick();
		assertEquals("Your account was created. Log in to start.", waitDialog());
		ok();
		// The phone is stored with 351 in front, so 913000111 becomes 351913000111.
		assertEquals("351913000111", Backend.state().user("rui@example.com").mphone);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		back(launcher, register);
		Login again = follow(launcher);
		// Launcher reopens Login, and Login finishes with no typing here.
		waitUntil(again::isFinishing);
		assertEquals(0, shadowOf(again).getResultCode()); // logged in, no PIN yet
		back(launcher, again);
		Intent pin = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Pin.class.getName(), pin.getComponent().getClassName());
		// The default of 1 makes this fail if the loginStatus extra is missing.
		assertEquals(0, pin.getIntExtra("loginStatus", 1));
		assertEquals("rui@example.com", pin.getStringExtra("user"));
	}

	@Test
	public void pinSession() throws Exception {
		ana(true);
		logIn("ana@example.com", "ana12345");
		// A second Launcher, with the login already stored, opens Pin instead of Login.
		Pin pin = follow(Robolectric.buildActivity(Launcher.class).setup().get());
		assertTrue(screen(pin).contains("Hello, Ana Silva"));
		press(pin, "99999"); // a key after the fourth digit checks nothing more
		waitUntil(() -> screen(pin).contains("Wrong PIN"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After a second of idle the screen warns about the tries left, and the backend has
		// counted one.
		assertTrue(screen(pin).contains("Few tries left"));
		assertEquals(1, ana(true).devices.values().iterator().next().pinTries);
		press(pin, "1234");
		waitUntil(pin::isFinishing);
		assertEquals(Home.class.getName(), next(pin));
		assertEquals(2, Backend.state().sessions.size()); // the login's session and the PIN's
	}

	@Test
	public void setPinAfterFirstLogin() throws Exception {
		ana(true).pin = null;
		// With no PIN set, two screens follow the login before PinSet.
		PinSet set = follow(follow(logIn("ana@example.com", "ana12345")));
		press(set, "5678");
		// The first four digits move the screen to the confirmation step.
		assertTrue(screen(set).contains("Enter the new PIN again"));
		press(set, "5678");
		waitUntil(set::isFinishing);
		assertEquals("5678", ana(true).pin);
		assertEquals(Home.class.getName(), next(set));
	}

	@Test
	public void changePin() throws Exception {
		ana(true);
		logIn("ana@example.com", "ana12345");
		Pin pin = follow(Robolectric.buildActivity(Launcher.class).setup().get());
		findButton(pin.getWindow().getDecorView(), "Change").performClick();
		// OK on the dialog sends Pin back to Launcher, which asks for a fresh login.
		ok();
		Launcher launcher = follow(pin);
		Login login = typeLogin(follow(launcher), "ana@example.com", "ana12345");
		waitUntil(login::isFinishing);
		// This login's result code differs from the -4 of a plain login and leads Launcher to
		// PinChange two screens on.
		assertEquals(-2, shadowOf(login).getResultCode());
		back(launcher, login);
		PinChange change = follow(follow(launcher));
		assertTrue(screen(change).contains("Enter your new PIN"));
		// The PIN is typed once as new and once more to confirm.
		press(change, "2468");
		press(change, "2468");
		waitUntil(change::isFinishing);
		assertEquals("2468", ana(true).pin);
		assertEquals(Home.class.getName(), next(change));
	}

	@Test
	public void verifyDevice() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// Ana's device is not marked verified here, so Login starts ValidateDevice instead of
		// finishing.
		Login login = typeLogin(follow(launcher), "ana@example.com", "ana12345");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertNull(SharedPreferencesManager.getAuthToken(login)); // kept back until verified
		ValidateDevice validate = follow(login);
		// The count taken before the request lets the wait notice the new SMS, even if earlier
		// ones were sent.
		int sent = Backend.state().sms.size();
		validate.findViewById(android.R.id.text2).performClick(); // ask for a new code
		waitUntil(() -> Backend.state().sms.size() > sent);
		submitCode(validate, lastCode());
		assertEquals("The device is verified.", waitDialog());
		ok();
		assertTrue(ana(false).devices.values().iterator().next().verified);
		waitUntil(validate::isFinishing);
		back(login, validate);
		waitUntil(login::isFinishing);
		// Once the device is verified, Login finishes with the same code as in logInGoesHome and
		// stores the token.
		assertEquals(-4, shadowOf(login).getResultCode());
		assertTrue(SharedPreferencesManager.getAuthToken(login).length() > 0);
		back(launcher, login);
		assertEquals(Home.class.getName(), next(launcher));
	}

	@Test
	public void validateDeviceRejectsShortAndWrongCodes() throws Exception {
		Login login = typeLogin(follow(Robolectric.buildActivity(Launcher.class).setup().get()), "ana@example.com", "ana12345");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		ValidateDevice validate = follow(login);
		// Five digits, one fewer than the six that lastCode reads.
		submitCode(validate, "12345");
		assertEquals("The code is not valid.", waitDialog());
		ok();
		// A six-digit code that differs from the one sent: 000000, or 111111 if 000000 was the
		// code.
		submitCode(validate, lastCode().equals("000000") ? "111111" : "000000");
		assertEquals("The code is not valid.", waitDialog());
		ok();
		assertFalse(validate.isFinishing());
		assertFalse(ana(false).devices.values().iterator().next().verified);
	}

	@Test
	public void loginRejectsEmptyFieldAndWrongPassword() throws Exception {
		Login login = typeLogin(follow(Robolectric.buildActivity(Launcher.class).setup().get()), "ana@example.com", "");
		assertEquals("Wrong email or password.", waitDialog());
		ok();
		// The empty password is refused on the screen before any request, so no device was
		// created.
		assertTrue(ana(true).devices.isEmpty()); // nothing was sent
		typeLogin(login, "ana@example.com", "wrong");
		waitUntil(() -> dialog() != null && !dialog().isShowing());
		assertTrue(waitDialog().contains("Wrong email or password."));
		ok();
		assertFalse(login.isFinishing());
		assertNull(SharedPreferencesManager.getAuthToken(login));
	}

	@Test
	public void pinLastWrongTryLogsOut() throws Exception {
		ana(true);
		logIn("ana@example.com", "ana12345");
		Pin pin = follow(Robolectric.buildActivity(Launcher.class).setup().get());
		// Three wrong PINs in a row.
		for (int i = 1; i <= 3; i++) {
			press(pin, "9999");
			final int tries = i;
			// After try i the backend holds i % 3 tries, so 1, 2 and then 0 on the third as the
			// count resets, and the typed PIN is cleared. The wait also ends once the last message
			// shows.
			waitUntil(() -> ana(true).devices.values().iterator().next().pinTries == tries % 3 && pin.pin.length() == 0 || screen(pin).contains("No tries left"));
			// A second of idle lets the screen's timed update run before the next try.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertTrue(screen(pin).contains("No tries left. Log in again."));
		// The device's auth key is gone both in the backend and in the app's stored token.
		assertNull(ana(true).devices.values().iterator().next().authKey);
		assertNull(SharedPreferencesManager.getAuthToken(pin));
		assertEquals(Launcher.class.getName(), next(pin));
	}

	@Test
	public void registerRejectsMismatchAndTakenEmail() throws Exception {
		Register register = Robolectric.buildActivity(Register.class).setup().get();
		// The two passwords differ, and the email already belongs to Ana.
		String[] form = { "Ana", "ana@example.com", "abc12345", "abc00000", "913000111", "234567890" };
		int[] ids = { R.id.name, R.id.email, R.id.pwd, R.id.pwd_2, R.id.phone, R.id.nif };
		for (int i = 0; i < ids.length; i++) ((EditText) register.findViewById(ids[i])).setText(form[i]);
		((CheckBox) register.findViewById(R.id.cb_tc)).setChecked(true);
		register.onRegisterClick(null);
		assertEquals("The passwords do not match.", waitDialog());
		ok();
		((EditText) register.findViewById(R.id.pwd_2)).setText("abc12345");
		register.onRegisterClick(null);
		assertEquals("This email address already has an account.", waitDialog());
		ok();
		// Still two users, so neither attempt added an account.
		assertEquals(2, Backend.state().users.size());
		assertFalse(register.isFinishing());
	}

	@Test
	public void pinSetRejectsMismatchedConfirmation() throws Exception {
		ana(true).pin = null;
		PinSet set = follow(follow(logIn("ana@example.com", "ana12345")));
		press(set, "5678");
		press(set, "5679");
		assertEquals("The PINs do not match.", waitDialog());
		ok();
		// Two seconds of idle let the screen return to its first step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(screen(set).contains("Choose a PIN"));
		assertNull(ana(true).pin);
		assertFalse(set.isFinishing());
	}
}
