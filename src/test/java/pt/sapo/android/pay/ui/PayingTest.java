package pt.sapo.android.pay.ui;

import static org.junit.Assert.assertEquals;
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
import android.widget.LinearLayout;
import android.widget.EditText;

import com.google.zxing.client.android.CaptureActivity;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.services.BrokerService;
import pt.sapo.android.pay.ui.register.Login;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.topLevel.PayAnonymous;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.paysdk.utils.QrCodeUtils;

/** J20 to J24: paying by QR code, NFC, with a confirmation code, from another app, without an account. */
public class PayingTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Ana logs in from the app's start: Launcher, Login with email and password, back to Launcher. */
	private Activity signIn() throws Exception {
		return signIn(Robolectric.buildActivity(Launcher.class).setup().get());
	}

	private Activity signIn(Launcher launcher) throws Exception {
		Backend.state().user("ana@example.com").newDevicesVerified = true;
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		Login login = follow(launcher);
		((EditText) login.findViewById(R.id.email)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.password)).setText("ana12345");
		login.findViewById(R.id.loginButton).performClick();
		waitUntil(login::isFinishing);
		shadowOf(launcher).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return launcher;
	}

	private State.Checkout checkout(String amount) {
		return Backend.state().createCheckout(Backend.state().user("cafe@example.com"), new BigDecimal(amount));
	}

	/** The text of a terminal's type 1 code: 1;id;merchant id;merchant name;cents;currency. */
	private static String qr(State.Checkout c) {
		return "1;" + c.id + ";" + c.merchant.id + ";" + c.merchant.name + ";" + c.amount.movePointRight(2).intValue() + ";EUR";
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Ana scans the code: BuyQr as Home's buy button starts it, the scanner stand-in reading the text. */
	private BuyQr scan(Activity home, String text) {
		return Robolectric.buildActivity(BuyQr.class, PayUtils.goToQr(home).putExtra(CaptureActivity.SCAN_TEXT, text)).setup().get();
	}

	@Test
	public void j20PayByCardAfterConfirming() throws Exception {
		State.PayCard card = new State.PayCard();
		card.token = "cc1";
		card.last4 = "4242";
		card.brand = "VISA";
		card.name = "Ana Silva";
		card.valdate = "12/39";
		card.status = "VERIFIED";
		Backend.state().user("ana@example.com").cards.add(card);
		Activity home = follow(signIn());
		State.Checkout c = checkout("20");
		BuyQr scanner = scan(home, QrCodeUtils.QR_PREFIX + c.id);
		waitUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		BuyStep2 step2 = follow(scanner);
		LinearLayout methods = (LinearLayout) step2.findViewById(R.id.ll_hs);
		waitUntil(() -> methods.getChildCount() > 2);
		System.out.println(visibleText(step2.getWindow().getDecorView()));
		methods.getChildAt(1).performClick();
		step2.findViewById(R.id.confirmBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(step2).peekNextStartedActivity() != null);
		Intent page = shadowOf(step2).getNextStartedActivity();
		System.out.println(page);
		assertEquals("PENDING", c.status);
		State.Pending pending = Backend.state().pending.get(c.paymentId);
		Backend.settle(pending.id);
		CallbackReceiver link = Robolectric.buildActivity(CallbackReceiver.class, new Intent(Intent.ACTION_VIEW, Uri.parse(pending.confirmUrl))).setup().get();
		BuyStep2 back = follow(link);
		waitUntil(() -> shadowOf(back).peekNextStartedActivity() != null);
		Intent done = shadowOf(back).getNextStartedActivity();
		System.out.println(done + " " + done.getExtras());
		assertEquals("COMPLETED", c.status);
		assertEquals("CC", c.method);
	}

	@Test
	public void j22ConfirmWithTheCodeSent() throws Exception {
		Activity home = follow(signIn());
		State.Checkout c = checkout("60");
		BuyQr scanner = scan(home, qr(c));
		waitUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		BuyStep2 step2 = follow(scanner);
		waitUntil(() -> visibleText(step2.getWindow().getDecorView()).contains("60"));
		System.out.println(visibleText(step2.getWindow().getDecorView()));
		step2.findViewById(R.id.confirmBtn).performClick();
		waitUntil(() -> shadowOf(step2).peekNextStartedActivity() != null);
		ValidateTransaction validate = follow(step2);
		validate.findViewById(android.R.id.text2).performClick();
		waitUntil(() -> !Backend.state().sms.isEmpty());
		String[] sms = Backend.state().sms.get(Backend.state().sms.size() - 1);
		System.out.println(sms[1]);
		((EditText) validate.findViewById(android.R.id.edit)).setText(sms[1].replaceAll(".*: ", ""));
		validate.findViewById(R.id.confirmBtn).performClick();
		waitUntil(validate::isFinishing);
		shadowOf(step2).receiveResult(validate.getIntent(), shadowOf(validate).getResultCode(), shadowOf(validate).getResultIntent());
		waitUntil(() -> shadowOf(step2).peekNextStartedActivity() != null);
		Intent done = shadowOf(step2).getNextStartedActivity();
		System.out.println(done + " " + done.getExtras());
		assertEquals("COMPLETED", c.status);
		assertEquals("40.00", Backend.state().user("ana@example.com").wallet().balance.toPlainString());
	}

	private State.Checkout external(String amount) {
		State.Checkout c = checkout(amount);
		c.external = true;
		c.urlConfirm = "https://shop.example/ok";
		c.urlCancel = "https://shop.example/ko";
		return c;
	}

	@Test
	public void j23CheckoutFromAnotherApp() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		State.Checkout c = external("12.5");
		Robolectric.buildActivity(BuyStep2.class, new Intent(app, BuyStep2.class).putExtra("INTENT.EXTERNAL_CHECKOUT_ID", c.id)).setup();
		Intent started;
		while (!(started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().equals(Launcher.class.getName())) {
			System.out.println("skip " + started);
		}
		Activity launcher = Robolectric.buildActivity(Launcher.class, started).setup().get();
		signIn((Launcher) launcher);
		BuyStep2 step2 = follow(launcher);
		waitUntil(() -> visibleText(step2.getWindow().getDecorView()).contains("12,50"));
		System.out.println(visibleText(step2.getWindow().getDecorView()));
		step2.findViewById(R.id.confirmBtn).performClick();
		waitUntil(() -> shadowOf(step2).peekNextStartedActivity() != null);
		Intent done = shadowOf(step2).getNextStartedActivity();
		System.out.println(done + " " + done.getExtras());
		assertEquals("COMPLETED", c.status);
	}

	@Test
	public void j24PayWithoutAnAccount() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		State.Checkout c = external("30");
		Robolectric.buildActivity(BuyStep2.class, new Intent(app, BuyStep2.class).putExtra("INTENT.EXTERNAL_CHECKOUT_ID", c.id)).setup();
		Intent started;
		while (!(started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().equals(Launcher.class.getName())) {
			System.out.println("skip " + started);
		}
		Login login = follow(Robolectric.buildActivity(Launcher.class, started).setup().get());
		login.findViewById(R.id.payWithoutWalletButton).performClick();
		PayAnonymous pay = follow(login);
		waitUntil(() -> visibleText(pay.getWindow().getDecorView()).contains("30,00"));
		System.out.println(visibleText(pay.getWindow().getDecorView()));
		waitUntil(() -> pay.findViewById(R.id.anon_mb_method_container).getVisibility() == android.view.View.VISIBLE);
		pay.findViewById(R.id.anon_mb_method_container).performClick();
		pay.findViewById(R.id.confirmBtn).performClick();
		waitUntil(() -> "PENDING".equals(c.status) && visibleText(pay.getWindow().getDecorView()).contains(c.mbRef));
		System.out.println(visibleText(pay.getWindow().getDecorView()));
		Backend.settle(c.paymentId);
		assertEquals("COMPLETED", c.status);
	}

	/** A phone with Android Beam, which SDK 35 has no more: the rest is Robolectric's own NFC adapter. */
	@Implements(NfcAdapter.class)
	public static class BeamAdapter extends ShadowNfcAdapter {
		@Implementation
		protected boolean isNdefPushEnabled() {
			return true;
		}
	}

	@Test
	@Config(shadows = BeamAdapter.class)
	public void j21PayByNfc() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		follow(signIn());
		ShadowNfcAdapter adapter = Shadow.extract(NfcAdapter.getDefaultAdapter(app));
		adapter.setEnabled(true);
		State.Checkout c = checkout("8");
		BuyNfc buy = Robolectric.buildActivity(BuyNfc.class).setup().get();
		Robolectric.buildService(BrokerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		String tag = new String(adapter.getNdefPushMessage().getRecords()[0].getPayload(), "UTF-8");
		// the merchant's terminal reads the tag and hands it to the backend
		State.Session terminal = new State.Session();
		terminal.key = "tpa" + c.id;
		terminal.user = c.merchant;
		terminal.wallet = c.wallet;
		terminal.tpa = true;
		terminal.created = terminal.lastUsed = System.currentTimeMillis();
		Backend.state().sessions.put(terminal.key, terminal);
		SharedPreferencesManager.storeTpaSessionToken(app, terminal.key);
		Thread.sleep(1000);
		new Thread(() -> {
			try {
				MyPtPay.tpaConfirmPayment(app, c.id, tag, true);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}).start();
		waitUntil(() -> shadowOf(buy).peekNextStartedActivity() != null);
		Intent done = shadowOf(buy).getNextStartedActivity();
		System.out.println(done + " " + done.getExtras());
		assertEquals("COMPLETED", c.status);
	}

	@Test
	public void j20PayByQrCode() throws Exception {
		Activity home = follow(signIn());
		State.Checkout c = checkout("5");
		BuyQr scanner = Robolectric.buildActivity(BuyQr.class, PayUtils.goToQr(home).putExtra(CaptureActivity.SCAN_TEXT, qr(c))).setup().get();
		waitUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
		Intent next = shadowOf(scanner).getNextStartedActivity();
		System.out.println(next);
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("PAYMENT_SUCCESS", false));
		assertEquals("COMPLETED", c.status);
		assertEquals("95.00", Backend.state().user("ana@example.com").wallet().balance.toPlainString());
	}
}
