/*
 * End-to-end Robolectric tests of paying for a checkout against an in-process Backend whose State
 * the tests both seed and inspect. Each test creates a checkout for the cafe merchant, drives the
 * app's activities by finding views and clicking them, then checks the checkout's status and
 * method and the wallets' balances. Most paths begin with signIn, which marks Ana's devices as
 * verified, logs her in through Login and hands Login's result back to Launcher; follow then opens
 * the next screen. Helpers wait for queued activity starts instead of reading them at once. Ana's
 * balance starts at 100.00, so each paying test asserts 100 minus what she paid.
 */
package pt.sapo.android.pay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.zxing.client.android.CaptureActivity;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.services.BrokerService;
import pt.sapo.android.pay.ui.register.Login;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.topLevel.PayAnonymous;
import pt.sapo.android.pay.ui.tpa.PaymentResult;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.utils.QrCodeUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

/** Paying by QR code, NFC, with a confirmation code, from another app, without an account. */
public class PayingTest extends AppTest {

	/**
	 * The Robolectric application, used to grant permissions, to read the activities and services
	 * it has queued, and as the context for SDK calls.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A phone with Android Beam, which SDK 35 has no more; the rest is Robolectric's own NFC adapter. */
	@Implements(NfcAdapter.class)
	public static class BeamAdapter extends ShadowNfcAdapter {
		@Implementation
		protected boolean isNdefPushEnabled() {
			return true;
		}
	}

	/** Ana logs in from the app's start: Launcher, Login with email and password, and back to Launcher. */
	private Activity signIn() throws Exception {
		// Builds a fresh Launcher, runs it through its lifecycle, then signs in from it.
		return signIn(Robolectric.buildActivity(Launcher.class).setup().get());
	}

	private Activity signIn(Activity launcher) throws Exception {
		// With her new devices marked verified, Login finishes without starting device validation,
		// the step that AccountFlowsTest's verifyDevice goes through.
		Backend.state().user("ana@example.com").newDevicesVerified = true;
		// The camera permission is granted before any screen runs, so the scans later in a test
		// start with it.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Login login = follow(launcher);
		((EditText) login.findViewById(R.id.email)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.password)).setText("ana12345");
		login.findViewById(R.id.loginButton).performClick();
		// Login ends by finishing, and its result can be read only after that.
		waitUntil(login::isFinishing);
		// Login's result is handed to Launcher by hand, so Launcher can start the next screen,
		// which callers then follow.
		shadowOf(launcher).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return launcher;
	}

	private State.Checkout checkout(String amount) {
		// Every checkout belongs to the cafe merchant. BigDecimal parses the amount string
		// exactly, so "12.5" stays 12.5 with no binary rounding.
		return Backend.state().createCheckout(Backend.state().user("cafe@example.com"), new BigDecimal(amount));
	}

	/** A merchant site's checkout, with the URLs the shop is sent back to. */
	private State.Checkout external(String amount) {
		State.Checkout c = checkout(amount);
		// The external flag and the two URLs make this a shop's checkout;
		// checkoutFromAnotherAppAfterLogin expects the confirm URL back in PaymentResult's extra.
		c.external = true;
		c.urlConfirm = "https://shop.example/ok";
		c.urlCancel = "https://shop.example/ko";
		return c;
	}

	/** The text of a terminal's type 1 code: 1;id;merchant id;merchant name;cents;currency. */
	private static String qr(State.Checkout c) {
		// The amount goes in as whole cents: movePointRight(2) scales by a hundred before intValue
		// drops any fraction, so 5 becomes 500 and 12.5 becomes 1250.
		return "1;" + c.id + ";" + c.merchant.id + ";" + c.merchant.name + ";" + c.amount.movePointRight(2).intValue() + ";EUR";
	}

	private static String balance() {
		// toPlainString keeps the scale, so the assertions compare text such as "95.00" rather
		// than numbers.
		return Backend.state().user("ana@example.com").wallet().balance.toPlainString();
	}

	private static String text(Activity a) {
		// All visible text under the window's decor view, as one string for contains checks.
		// Amounts appear with a decimal comma, as in "20,00".
		return visibleText(a.getWindow().getDecorView());
	}

	private static AlertDialog dialog() {
		// Idling the main looper first runs any posted work, so a dialog shown from a callback
		// exists before it is looked up. The result is null when no dialog was ever shown.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The scanner as Home's buy button opens it, the stand-in reading the code from the text. */
	private static BuyQr scan(Activity home, String code) {
		// PayUtils.goToQr gives the intent that Home uses for its scanner, and the SCAN_TEXT extra
		// carries the code the scan yields.
		return Robolectric.buildActivity(BuyQr.class, PayUtils.goToQr(home).putExtra(CaptureActivity.SCAN_TEXT, code)).setup().get();
	}

	private static <T extends Activity> T next(Activity from) throws Exception {
		// peek leaves the intent on the queue, so follow still finds it.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return follow(from);
	}

	private static Intent started(Activity from) {
		// Unlike next, this takes the intent off the queue and returns it without opening the
		// screen, for targets the tests only inspect, such as Home after a payment or a browser
		// page.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Another app opens the checkout while nobody is logged in: BuyStep2 hands it to Launcher. */
	private Activity openFromAnotherApp(State.Checkout c) {
		// BuyStep2 is only set up here; what matters is the Launcher intent it starts while nobody
		// is logged in.
		Robolectric.buildActivity(BuyStep2.class, new Intent(app, BuyStep2.class).putExtra("INTENT.EXTERNAL_CHECKOUT_ID", c.id)).setup();
		Intent launcher;
		// Every intent started before Launcher's is dropped. If the queue runs out first,
		// getNextStartedActivity returns null and the loop throws a NullPointerException.
		do {
			launcher = shadowOf(app).getNextStartedActivity();
		} while (!Launcher.class.getName().equals(launcher.getComponent().getClassName()));
		return Robolectric.buildActivity(Launcher.class, launcher).setup().get();
	}

	@Test
	public void payByQrCode() throws Exception {
		Activity home = follow(signIn());
		State.Checkout c = checkout("5");
		// The type 1 code pays without a confirm screen: the first activity started is Home,
		// flagged with PAYMENT_SUCCESS.
		Intent done = started(scan(home, qr(c)));
		assertEquals(Home.class.getName(), done.getComponent().getClassName());
		assertTrue(done.getBooleanExtra("PAYMENT_SUCCESS", false));
		assertEquals("COMPLETED", c.status);
		// 100.00 less 5 leaves 95.00.
		assertEquals("95.00", balance());
	}

	@Test
	public void confirmAndPayByCardThrough3DSecure() throws Exception {
		// verifiedCard gives Ana the card that is shown below as "...4242".
		verifiedCard("ana@example.com");
		Activity home = follow(signIn());
		State.Checkout c = checkout("20");
		// A code made of QR_PREFIX and the checkout id opens BuyStep2 for confirmation, unlike the
		// type 1 code used in payByQrCode.
		BuyStep2 step2 = next(scan(home, QrCodeUtils.QR_PREFIX + c.id));
		LinearLayout methods = (LinearLayout) step2.findViewById(R.id.ll_hs);
		// More than two children means the payment methods have loaded into the list.
		waitUntil(() -> methods.getChildCount() > 2);
		assertTrue(text(step2), text(step2).contains("Café Central") && text(step2).contains("20,00") && text(step2).contains("...4242"));
		((View) step2.findViewById(R.id.tv_payment_method).getParent()).performClick(); // the method row, which only the SDK's screen opens
		// The second entry is the card, whose fee the confirm dialog then adds.
		methods.getChildAt(1).performClick();
		step2.findViewById(R.id.confirmBtn).performClick();
		String shown = visibleText(dialog().getWindow().getDecorView()); // 1,5 % of 20,00
		// 1.5 % of 20.00 is 0.30, so the dialog shows 0,30 and a total of 20,30.
		assertTrue(shown, shown.contains("0,30") && shown.contains("20,30"));
		assertEquals("the card's list icon", R.drawable.visa_card_list, shadowOf(((ImageView) dialog().findViewById(R.id.iv_cc)).getDrawable()).getCreatedFromResId());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming opens the 3-D Secure page as a browser view, and the checkout stays PENDING
		// until the backend settles it.
		Intent page = started(step2);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("PENDING", c.status);
		// the user confirms on the 3-D Secure page, which sends the browser to the app's link
		State.Pending pending = Backend.state().pending.get(c.paymentId);
		Backend.settle(pending.id);
		// CallbackReceiver takes the link and opens BuyStep2 again, and BuyStep2 then starts the
		// success screen.
		BuyStep2 back = follow(Robolectric.buildActivity(CallbackReceiver.class, new Intent(Intent.ACTION_VIEW, Uri.parse(pending.confirmUrl))).setup().get());
		Intent done = started(back);
		assertTrue(done.getBooleanExtra("PAYMENT_SUCCESS", false));
		assertEquals("COMPLETED", c.status);
		assertEquals("CC", c.method);
		// The card paid, so Ana's wallet keeps its 100.00.
		assertEquals("100.00", balance());
		assertEquals("20.30", c.merchantMovement.amount.toPlainString()); // the card pays the fee shown
		// The merchant's movement is 20.30, but the merchant's wallet ends at 20.00, without the
		// 0.30 fee.
		assertEquals("20.00", Backend.state().user("cafe@example.com").wallet().balance.toPlainString());
	}

	@Test
	@Config(shadows = BeamAdapter.class)
	public void payByNfc() throws Exception {
		// The NFC hardware and the system feature are both declared, and the adapter is enabled,
		// before BuyNfc starts.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		follow(signIn());
		ShadowNfcAdapter adapter = Shadow.extract(NfcAdapter.getDefaultAdapter(app));
		adapter.setEnabled(true);
		State.Checkout c = checkout("8");
		BuyNfc buy = Robolectric.buildActivity(BuyNfc.class).setup().get();
		// BuyNfc queued BrokerService, and the test creates it and gives it one start command
		// (flags 0, startId 1) by hand, because Robolectric does not run started services itself.
		Robolectric.buildService(BrokerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The tag a terminal would read is the payload of the first record in the NDEF push
		// message, decoded as UTF-8.
		String tag = new String(adapter.getNdefPushMessage().getRecords()[0].getPayload(), "UTF-8");
		// the merchant's terminal reads the phone's tag and hands it to the backend
		State.Session terminal = new State.Session();
		terminal.key = State.randomHex(32);
		terminal.user = c.merchant;
		terminal.wallet = c.wallet;
		terminal.tpa = true;
		terminal.created = terminal.lastUsed = System.currentTimeMillis();
		Backend.state().sessions.put(terminal.key, terminal);
		// The same key is stored as the app's terminal session token, which pairs the app's side
		// with the session above.
		SharedPreferencesManager.storeTpaSessionToken(app, terminal.key);
		Thread.sleep(500);
		// The confirmation runs on its own thread while this one waits for BuyNfc to start the
		// result screen. An exception there ends only that thread.
		new Thread(() -> {
			try {
				MyPtPay.tpaConfirmPayment(app, c.id, tag, true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		Intent done = started(buy);
		assertTrue(done.getBooleanExtra("PAYMENT_SUCCESS", false));
		assertEquals("COMPLETED", c.status);
		// via records the channel, NFC here, separately from method.
		assertEquals("NFC", c.via);
		// 100.00 less 8 leaves 92.00.
		assertEquals("92.00", balance());
	}

	@Test
	public void confirmWithTheCodeSentBySms() throws Exception {
		Activity home = follow(signIn());
		State.Checkout c = checkout("60");
		// Unlike the 5 checkout in payByQrCode, which went straight to Home, this 60 checkout goes
		// through BuyStep2 and then a code screen.
		BuyStep2 step2 = next(scan(home, qr(c)));
		waitUntil(() -> text(step2).contains("60,00"));
		step2.findViewById(R.id.confirmBtn).performClick();
		// Confirming here starts ValidateTransaction, which asks for the code sent by SMS.
		ValidateTransaction validate = next(step2);
		EditText code = (EditText) validate.findViewById(android.R.id.edit);
		// an empty or short code is refused on the screen
		validate.findViewById(R.id.confirmBtn).performClick();
		waitUntil(() -> dialog() != null && dialog().isShowing());
		dialog().dismiss();
		code.setText("123");
		validate.findViewById(R.id.confirmBtn).performClick();
		waitUntil(() -> dialog().isShowing());
		dialog().dismiss();
		// Neither refusal closes the screen.
		assertFalse(validate.isFinishing());
		// text2 asks the backend for a code. The wait ends once an SMS exists and the field has
		// been cleared.
		validate.findViewById(android.R.id.text2).performClick();
		waitUntil(() -> !Backend.state().sms.isEmpty() && code.getText().length() == 0);
		// Each sms entry is an array whose second element is the message text, and the newest
		// entry is last.
		String sms = Backend.state().sms.get(Backend.state().sms.size() - 1)[1];
		// The greedy pattern removes everything up to the last ": ", which leaves the code that
		// ends the text.
		code.setText(sms.replaceAll(".*: ", ""));
		validate.findViewById(R.id.confirmBtn).performClick();
		waitUntil(validate::isFinishing);
		// ValidateTransaction's result is handed to BuyStep2 by hand, and BuyStep2 then starts the
		// success screen.
		shadowOf(step2).receiveResult(validate.getIntent(), shadowOf(validate).getResultCode(), shadowOf(validate).getResultIntent());
		Intent done = started(step2);
		assertTrue(done.getBooleanExtra("PAYMENT_SUCCESS", false));
		assertEquals("COMPLETED", c.status);
		// 100.00 less 60 leaves 40.00.
		assertEquals("40.00", balance());
	}

	@Test
	public void checkoutFromAnotherAppAfterLogin() throws Exception {
		State.Checkout c = external("12.5");
		// signIn takes the Launcher that openFromAnotherApp opened, so after login the flow
		// resumes at BuyStep2 with the same checkout.
		BuyStep2 step2 = follow(signIn(openFromAnotherApp(c)));
		waitUntil(() -> text(step2).contains("12,50"));
		step2.findViewById(R.id.confirmBtn).performClick();
		Intent done = started(step2);
		// An external checkout ends in PaymentResult rather than Home, carrying the status and the
		// shop's confirm URL.
		assertEquals(PaymentResult.class.getName(), done.getComponent().getClassName());
		assertEquals("COMPLETED", done.getStringExtra("status"));
		assertEquals("https://shop.example/ok", done.getStringExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM"));
		assertEquals("COMPLETED", c.status);
		// 100.00 less 12.50 leaves 87.50.
		assertEquals("87.50", balance());
	}

	/** Login's "pay without account" for the checkout, once it shows the amount, with the method of this tile chosen. */
	private PayAnonymous payWithoutAccount(State.Checkout c, String amount, int tile) throws Exception {
		// Nobody is logged in, so Launcher shows Login, and Login's button leads to PayAnonymous.
		Login login = follow(openFromAnotherApp(c));
		login.findViewById(R.id.payWithoutWalletButton).performClick();
		PayAnonymous pay = follow(login);
		View method = pay.findViewById(tile);
		// The tile is tapped only once it is visible and the amount has loaded.
		waitUntil(() -> method.getVisibility() == View.VISIBLE && text(pay).contains(amount));
		method.performClick();
		return pay;
	}

	@Test
	public void payWithoutAnAccountByMbReference() throws Exception {
		State.Checkout c = external("30");
		PayAnonymous pay = payWithoutAccount(c, "30,00", R.id.anon_mb_method_container);
		pay.findViewById(R.id.confirmBtn).performClick();
		// The wait ends once the backend has given the checkout a reference and the screen shows
		// it. The checkout stays PENDING until settle marks it COMPLETED with method MB.
		waitUntil(() -> c.mbRef != null && text(pay).contains(c.mbRef));
		assertEquals("PENDING", c.status);
		Backend.settle(c.paymentId);
		assertEquals("COMPLETED", c.status);
		assertEquals("MB", c.method);
	}

	@Test
	public void payWithoutAnAccountByCardThrough3DSecure() throws Exception {
		State.Checkout c = external("30");
		PayAnonymous pay = payWithoutAccount(c, "30,00", R.id.anon_card_method_container);
		((EditText) pay.findViewById(R.id.card_number)).setText("4111111111111111");
		((EditText) pay.findViewById(R.id.cvv)).setText("123");
		((EditText) pay.findViewById(R.id.name)).setText("Ana Silva");
		((Spinner) pay.findViewById(R.id.year)).setSelection(1, true);
		// The confirm dialog shows the amount, the holder's name and the card's last four digits,
		// 1111.
		pay.findViewById(R.id.confirmBtn).performClick();
		waitUntil(() -> dialog() != null && dialog().isShowing());
		String shown = visibleText(dialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains("30,00") && shown.contains("Ana Silva") && shown.contains("1111"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent page = started(pay);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The page's address ends with /3ds/ followed by the checkout's paymentId.
		assertTrue(page.getDataString(), page.getDataString().endsWith("/3ds/" + c.paymentId));
		assertEquals("PENDING", c.status);
		Backend.settle(c.paymentId);
		assertEquals("COMPLETED", c.status);
		assertEquals("CC", c.method);
	}

	@Test
	public void scannedCodesTheBackendRefusesOrTheBalanceCannotPay() throws Exception {
		Activity home = follow(signIn());
		// a code of no checkout: the backend refuses it and the screen says why
		BuyStep2 unknown = next(scan(home, QrCodeUtils.QR_PREFIX + "nothing"));
		waitUntil(() -> dialog() != null && dialog().isShowing());
		assertEquals(app.getString(R.string.error_10016), shadowOf(dialog()).getMessage().toString());
		// Tapping OK closes BuyStep2.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(unknown::isFinishing);
		// more than the balance: top up instead of confirm
		State.Checkout c = checkout("150");
		// 150 is more than Ana's 100.00, so BuyStep2 offers a top-up and hides confirm. Nothing is
		// paid, and the checkout stays NEW.
		BuyStep2 step2 = next(scan(home, qr(c)));
		waitUntil(() -> text(step2).contains("150,00"));
		assertEquals(View.VISIBLE, step2.findViewById(R.id.topUpBuyBtn).getVisibility());
		assertEquals(View.GONE, step2.findViewById(R.id.confirmBtn).getVisibility());
		assertEquals("NEW", c.status);
		assertEquals("100.00", balance());
	}
}
