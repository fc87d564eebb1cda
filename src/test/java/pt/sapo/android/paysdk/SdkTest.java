package pt.sapo.android.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.tpa.topLevel.PunchCardRead;
import pt.sapo.android.paysdk.activities.Launcher_;
import pt.sapo.android.paysdk.activities.Login;
import pt.sapo.android.paysdk.activities.Login_;
import pt.sapo.android.paysdk.activities.PTPayActivity;
import pt.sapo.android.paysdk.activities.Pin;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

/** The payment SDK as another app calls it, with login, PIN, payment and the result back. */
public class SdkTest extends AppTest {

	private State st;
	private State.User ana;

	/** The host app declares these and the user granted them; PTPayActivity checks each. */
	@Before
	public void setUp() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET", "android.permission.NFC", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.CAMERA", "android.permission.READ_CONTACTS", "android.permission.VIBRATE", "android.permission.GET_TASKS", "android.permission.WAKE_LOCK");
		st = Backend.state();
		ana = st.user("ana@example.com");
		ana.newDevicesVerified = true;
	}

	private static Intent sdk() {
		return new Intent(RuntimeEnvironment.getApplication(), PTPayActivity.class);
	}

	private static View view(Activity a, String tag) {
		return a.getWindow().getDecorView().findViewWithTag(tag);
	}

	private static String text(Activity a) {
		return visibleText(a.getWindow().getDecorView());
	}

	private static String dialogText() {
		return visibleText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
	}

	/** A message dialog (not the progress one) shows. */
	private static boolean message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog);
	}

	/** Hands the result of the screen that finished to the one that started it for a result. */
	private static void back(Activity from, Intent started, Activity done) {
		shadowOf(from).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** Types and taps the login that the Launcher opened; Login's result goes back to it. */
	private static Login login(Activity launcher, String email, String pwd) throws Exception {
		Intent started = shadowOf(launcher).peekNextStartedActivityForResult().intent;
		Login login = follow(launcher);
		((EditText) view(login, "email")).setText(email);
		((EditText) view(login, "password")).setText(pwd);
		login.onLoginClick(null);
		waitUntil(() -> login.isFinishing() || message());
		if (login.isFinishing()) {
			back(launcher, started, login);
		}
		return login;
	}

	/** A caller asks to pay a new checkout of the cafe; Ana logs in; the payment screen shows it. */
	private Activity openCheckout(State.Checkout c) throws Exception {
		return buyScreen(Robolectric.buildActivity(PTPayActivity.class, sdk().putExtra("id", c.id).putExtra("INTENT_URI_CONFIRM", "caller://ok")
				.putExtra("INTENT_EXTRA_URI_CANCEL", "caller://cancel")).setup().get());
	}

	private static Activity buyScreen(Activity pt) throws Exception {
		Activity launcher = follow(follow(pt));
		login(launcher, "ana@example.com", "ana12345");
		Activity buy = follow(launcher);
		waitUntil(() -> text(buy).contains("Café Central") && text(buy).contains("100,00"));
		return buy;
	}

	private State.Checkout checkout(String amount) {
		return st.createCheckout(st.user("cafe@example.com"), new BigDecimal(amount));
	}

	/** Pay a checkout from the balance; the caller's confirm URI opens with the user's id. */
	@Test
	public void payCheckoutWithBalance() throws Exception {
		State.Checkout c = checkout("12.50");
		Activity buy = openCheckout(c);
		assertTrue(text(buy).contains("12,50"));
		view(buy, "confirmBtn").performClick();
		waitUntil(() -> buy.isFinishing());
		assertEquals("COMPLETED", c.status);
		assertEquals(new BigDecimal("87.50"), ana.wallet().balance);
		Activity result = follow(buy);
		assertTrue(text(result).contains("12,50"));
		view(result, "payment_result_button").performClick();
		Intent toCaller = shadowOf(result).getNextStartedActivity();
		assertEquals("caller://ok", toCaller.getDataString());
		assertEquals("u" + ana.id, toCaller.getStringExtra("returningUserUniqueId"));
	}

	/** Choose a card in Step3, confirm its summary, and the card's 3-D Secure page completes the checkout. */
	@Test
	public void payCheckoutWithCard() throws Exception {
		verifiedCard("ana@example.com");
		State.Checkout c = checkout("20.00");
		Activity buy = openCheckout(c);
		view(buy, "ll_payment_method").performClick();
		Intent started = shadowOf(buy).peekNextStartedActivityForResult().intent;
		Activity step3 = follow(buy);
		ListView list = step3.findViewById(android.R.id.list);
		waitUntil(() -> text(step3).contains("4242"));
		int pos = 0;
		while (!visibleText(list.getChildAt(pos)).contains("4242")) {
			pos++;
		}
		list.performItemClick(list.getChildAt(pos), pos, pos);
		back(buy, started, step3);
		waitUntil(() -> text(buy).contains("1,50 %")); // the card's fee shows
		view(buy, "confirmBtn").performClick();
		waitUntil(SdkTest::message);
		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialogText(), dialogText().contains("4242") && dialogText().contains("0,30") && dialogText().contains("20,30")); // 1,5 % fee
		summary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> buy.isFinishing());
		assertEquals("PENDING", c.status);
		assertEquals(c.redirect, shadowOf(buy).getNextStartedActivity().getDataString());
		Backend.settle(c.paymentId);
		assertEquals("COMPLETED", c.status);
		assertEquals("CC", c.method);
		assertEquals(new BigDecimal("100.00"), ana.wallet().balance);
		assertEquals(new BigDecimal("20.30"), c.merchantMovement.amount); // the card pays the fee shown
		assertEquals(new BigDecimal("20.00"), st.user("cafe@example.com").wallet().balance);
	}

	/** Cancelling deletes the checkout and the caller's cancel URI opens with the user-cancel code. */
	@Test
	public void cancelReturnsToCallerCancelUri() throws Exception {
		State.Checkout c = checkout("5.00");
		Activity buy = openCheckout(c);
		buy.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> buy.isFinishing());
		assertEquals("VOIDED", c.status);
		Activity result = follow(buy);
		view(result, "payment_result_button").performClick();
		Intent toCaller = shadowOf(result).getNextStartedActivity();
		assertEquals("caller://cancel", toCaller.getDataString());
		assertEquals(PTPay.Error.USER_CANCELED.getErrorCode(), toCaller.getIntExtra("sdkErrorCode", 0));
	}

	/** A checkout that is no longer open ends on the failure result, and the caller hears a generic error. */
	@Test
	public void closedCheckoutFails() throws Exception {
		State.Checkout c = checkout("5.00");
		c.status = "VOIDED";
		Activity pt = Robolectric.buildActivity(PTPayActivity.class, sdk().putExtra("id", c.id).putExtra("INTENT_URI_CONFIRM", "caller://ok")
				.putExtra("INTENT_EXTRA_URI_CANCEL", "caller://cancel")).setup().get();
		Activity launcher = follow(follow(pt));
		login(launcher, "ana@example.com", "ana12345");
		Activity buy = follow(launcher);
		waitUntil(() -> buy.isFinishing());
		Activity result = follow(buy);
		assertTrue(text(result).contains(result.getString(R.string.payment_failed)));
		view(result, "payment_result_button").performClick();
		Intent toCaller = shadowOf(result).getNextStartedActivity();
		assertEquals("caller://cancel", toCaller.getDataString());
		assertEquals(PTPay.Error.GENERIC_ERROR.getErrorCode(), toCaller.getIntExtra("sdkErrorCode", 0));
	}

	/** The unique id: after a login it comes back with 100, and a second call gets it at once. */
	@Test
	public void userUniqueId() throws Exception {
		Activity pt = Robolectric.buildActivity(PTPayActivity.class, sdk().putExtra("get_user_unique_id", true)).setup().get();
		Intent pinIntent = shadowOf(pt).peekNextStartedActivityForResult().intent;
		Activity pin = follow(pt);
		assertTrue(pin.isFinishing());
		Activity launcher = follow(pin);
		login(launcher, "ana@example.com", "ana12345");
		assertTrue(launcher.isFinishing());
		shadowOf(pt).receiveResult(pinIntent, Activity.RESULT_CANCELED, null);
		assertEquals(100, shadowOf(pt).getResultCode());
		assertEquals("u" + ana.id, shadowOf(pt).getResultIntent().getStringExtra("returningUserUniqueId"));

		Activity again = Robolectric.buildActivity(PTPayActivity.class, sdk().putExtra("get_user_unique_id", true)).setup().get();
		assertTrue(again.isFinishing());
		assertEquals(100, shadowOf(again).getResultCode());
	}

	/** With a stored login only the PIN is asked; a wrong one is refused with tries left, the right one ends it. */
	@Test
	public void pinWrongThenRight() throws Exception {
		PTPay.login(RuntimeEnvironment.getApplication(), "ana@example.com", "ana12345");
		SharedPreferencesManager.storeUserUniqueId(RuntimeEnvironment.getApplication(), "");
		Activity pt = Robolectric.buildActivity(PTPayActivity.class, sdk().putExtra("get_user_unique_id", true)).setup().get();
		Intent pinIntent = shadowOf(pt).peekNextStartedActivityForResult().intent;
		Pin pin = follow(pt);
		assertFalse(pin.isFinishing());
		for (String k : "9999".split("")) {
			pin.buttonPress(k);
		}
		waitUntil(() -> text(pin).contains("Wrong PIN"));
		assertEquals(1, ana.devices.values().iterator().next().pinTries);
		for (String k : "1234".split("")) {
			pin.buttonPress(k);
		}
		waitUntil(pin::isFinishing);
		back(pt, pinIntent, pin);
		assertEquals(100, shadowOf(pt).getResultCode());
		assertEquals("u" + ana.id, shadowOf(pt).getResultIntent().getStringExtra("returningUserUniqueId"));
	}

	/** The login refuses an empty field before any call, and a wrong password after the backend's 401; both stay. */
	@Test
	public void loginRefused() throws Exception {
		Activity launcher = Robolectric.buildActivity(Launcher_.class).setup().get();
		Login login = login(launcher, "", "x");
		String refused = login.getString(R.string.authentication_failure);
		assertTrue(dialogText().contains(refused));
		ShadowAlertDialog.reset();
		((EditText) view(login, "email")).setText("ana@example.com");
		((EditText) view(login, "password")).setText("wrong");
		login.onLoginClick(null);
		waitUntil(SdkTest::message);
		assertTrue(dialogText().contains(refused));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(login.isFinishing());
		assertFalse(SharedPreferencesManager.isUserLoggedIn(login));
		login.onPwdRecoveryClick(null); // the recovery page, and back from it to the login
		back(launcher, login.getIntent(), login);
		Intent page = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		shadowOf(launcher).receiveResult(page, Activity.RESULT_CANCELED, null);
		assertEquals(Login_.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	/** A caller that forgets the extras or the callback URIs is told at start. */
	@Test
	public void wrongIntentThrows() {
		for (Intent i : new Intent[] { sdk(), sdk().putExtra("id", "x"), sdk().putExtra("id", "x").putExtra("INTENT_URI_CONFIRM", "caller://ok") }) {
			try {
				Robolectric.buildActivity(PTPayActivity.class, i).setup();
				throw new AssertionError("accepted " + i.getExtras());
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	/**
	 * show_bonus opens the loyalty card; without a session the PIN comes first, then the card shows its stamps, name
	 * and date, and its stamp QR, read by the merchant's terminal, stamps the card.
	 */
	@Test
	public void showBonusCard() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		PTPay.login(app, "ana@example.com", "ana12345");
		State.Program program = st.punchProgram(st.user("cafe@example.com"));
		program.expiration = "2030-12-31T12:00:00Z";
		PTPay.subscribeLpPc(app, "" + program.id, pt.sapo.android.paysdk.utils.LoyaltyAnonymus.FALSE);
		State.Card c = st.cardOf(ana, program);
		c.punches = 4;
		pt.sapo.android.paysdk.constants.PayConstants.sessionToken = null;
		Activity pt = Robolectric.buildActivity(PTPayActivity.class, sdk().putExtra("show_bonus", true)).setup().get();
		assertTrue(pt.isFinishing());
		Activity card = follow(pt);
		waitUntil(() -> shadowOf(card).peekNextStartedActivityForResult() != null);
		Intent started = shadowOf(card).peekNextStartedActivityForResult().intent;
		Pin pin = follow(card);
		for (String k : "1234".split("")) {
			pin.buttonPress(k);
		}
		waitUntil(pin::isFinishing);
		back(card, started, pin);
		waitUntil(() -> text(card).contains("9\n10\nStamp"));
		assertTrue(text(card), text(card).contains("Café Central 10+1\n4\n10\nValid until 31/12/2030\n"));
		String qr = qrText((ImageView) view(card, "iv_qr_stamp"));
		assertTrue(qr, qr.matches("cardId;" + c.id + ";[0-9a-f]{64}"));
		PTPay.login(app, "cafe@example.com", "cafe12345");
		PTPay.getSessionTPA(app, "4321");
		Robolectric.buildActivity(PunchCardRead.class, new Intent(app, PunchCardRead.class).putExtra("SCAN_TEXT", qr)).setup();
		waitUntil(SdkTest::message);
		AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) price.findViewById(android.R.id.edit)).setText("300");
		price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> c.punches == 5);
	}

	/**
	 * The sample host screen puts the SDK on the DEV environment with its token and logs the checkout's details; MB
	 * gives a pending reference, and CC opens the SDK's payment, which comes back to the caller with the user's id.
	 */
	@Test
	public void sampleHostScreen() throws Exception {
		pt.sapo.android.paysdk.connectivity.EnvironmentType env = pt.sapo.android.paysdk.constants.PayConstants.envType;
		State.Checkout c = sampleCheckout();
		Activity test = Robolectric.buildActivity(pt.sapo.android.paysdk.activities.Test.class).setup().get();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text(test).contains("Pay with MB\nPay with CC"));
		assertEquals(pt.sapo.android.paysdk.connectivity.EnvironmentType.DEV, pt.sapo.android.paysdk.constants.PayConstants.envType);
		waitUntil(() -> log("checkout: ").contains("\"id\":\"YOUR_CHECKOUT_ID\""));
		buttons.getChildAt(0).performClick();
		waitUntil(() -> log("MB: ").contains("PENDING"));
		assertEquals("PENDING", c.status);
		assertTrue(log("MB: ").contains(c.mbRef));
		sampleCheckout();
		buttons.getChildAt(1).performClick();
		waitUntil(() -> shadowOf(test).peekNextStartedActivityForResult() != null);
		assertEquals(99, shadowOf(test).peekNextStartedActivityForResult().requestCode);
		Activity buy = buyScreen(follow(test));
		view(buy, "confirmBtn").performClick();
		waitUntil(() -> buy.isFinishing());
		Activity result = follow(buy);
		view(result, "payment_result_button").performClick();
		Intent toCaller = shadowOf(result).getNextStartedActivity();
		assertEquals("myapp://paid", toCaller.getDataString());
		assertEquals("u" + ana.id, toCaller.getStringExtra("returningUserUniqueId"));
		PTPay.setProductionMode(env);
	}

	/** A new checkout of the cafe under the id that the sample screen names. */
	private State.Checkout sampleCheckout() {
		State.Checkout c = checkout("7.50");
		st.checkouts.remove(c.id);
		c.id = "YOUR_CHECKOUT_ID";
		st.checkouts.put(c.id, c);
		return c;
	}

	/** What the sample screen logged under its tag after this prefix. */
	private static String log(String prefix) {
		String found = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Test")) {
			if (item.msg.startsWith(prefix)) {
				found = item.msg;
			}
		}
		return found;
	}
}
