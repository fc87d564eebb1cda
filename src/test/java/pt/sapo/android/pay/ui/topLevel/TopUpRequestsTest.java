/*
 * Tests top up by card with 3-D Secure, by MB reference and by bank transfer, the transfer QR
 * code, and money requests both received and sent. topUp gives the user a verified card, signs in
 * and waits for the three method tiles; transfer opens Transfer at a chosen pager tab. Requests to
 * the user are put in the backend directly with askAna, then accepted, rejected or answered
 * through the list. Balances start at 100.00, so sums are checked against that.
 */
package pt.sapo.android.pay.ui.topLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.CallbackReceiver;
import pt.sapo.android.pay.ui.TransfQrCode;
import pt.sapo.android.pay.ui.fragment.RequestMoneyFormFragment;
import pt.sapo.android.pay.ui.fragment.RequestMoneyListFragment;
import pt.sapo.android.pay.utils.PayUtils;

/** Top up by card, MB reference or SEPA; the transfer QR code; money requests. */
public class TopUpRequestsTest extends AppTest {

	/**
	 * Granted before each test, so no permission request is pending when the screens start.
	 */
	@Before
	public void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
	}

	private static State.User ana() {
		return Backend.state().user("ana@example.com");
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? "" : visibleText(d.getWindow().getDecorView());
	}

	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
	}

	/** TopUp, once its method tiles (a verified card, MB, bank transfer) are shown. */
	private static TopUp topUp() throws Exception {
		// The verified card makes it one of the three method tiles waited for below.
		verifiedCard("ana@example.com");
		MoneyTest.signIn();
		TopUp t = Robolectric.buildActivity(TopUp.class).setup().get();
		waitUntil(() -> ((LinearLayout) t.findViewById(R.id.ll_hs)).getChildCount() == 3);
		return t;
	}

	@Test
	public void topUpOtherValueByCardThrough3dSecure() throws Exception {
		TopUp t = topUp();
		Gallery g = (Gallery) t.findViewById(R.id.gallery);
		// The last item of the gallery is the other-value entry.
		g.setSelection(g.getCount() - 1); // other value
		EditText value = (EditText) t.findViewById(R.id.value);
		// Digits inserted at the cursor: 5 then 0 give 50,00.
		for (String digit : new String[] { "5", "0" }) value.getText().insert(value.getSelectionStart(), digit); // typed at the cursor
		assertEquals("50,00", value.getText().toString());
		// The confirmation dialog's positive button starts the card top up.
		t.onTopUpClick(t.findViewById(android.R.id.button1));
		ok();
		waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		// The started screen's data URI ends with the id of the pending top up.
		Uri page = shadowOf(t).getNextStartedActivity().getData();
		String id = page.getLastPathSegment();
		assertEquals("PENDING", ana().wallet().movements.get(0).status);
		String confirm = Backend.state().pending.get(id).confirmUrl;
		// Settling adds the 50 to the starting 100, making 150.00.
		Backend.settle(id); // the bank's page confirms, then goes to the app's link
		assertEquals(new BigDecimal("150.00"), ana().wallet().balance);
		// The confirm link opened in CallbackReceiver leads to TopUp, which starts Home with
		// PAYMENT_SUCCESS set to true.
		CallbackReceiver link = Robolectric.buildActivity(CallbackReceiver.class, new Intent(Intent.ACTION_VIEW, Uri.parse(confirm))).setup().get();
		TopUp back = follow(link);
		Intent home = shadowOf(back).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("PAYMENT_SUCCESS", false));
	}

	@Test
	public void mbAndTransferTilesSelectTheirMethod() throws Exception {
		TopUp t = topUp();
		LinearLayout tiles = (LinearLayout) t.findViewById(R.id.ll_hs);
		// The wallet's transaction code is shown formatted both as the MB reference and as the
		// transfer code.
		String code = ana().wallet().txcode;
		tiles.getChildAt(1).performClick();
		String shown = visibleText(t.findViewById(R.id.view_switcher));
		assertTrue(shown, shown.contains("11249") && shown.contains(PayUtils.refMbCodeFormat(code))); // the MB entity and the wallet's reference
		assertEquals(t.getString(R.string.mb), ((TextView) t.findViewById(R.id.tv_payment_method)).getText().toString());
		// Generating the reference records an MB movement; once button1 is enabled again no screen
		// has been started.
		t.onTopUpClick(t.findViewById(R.id.topUpGenerateMbBtn));
		waitUntil(() -> !ana().wallet().movements.isEmpty());
		assertEquals("MB", ana().wallet().movements.get(0).method);
		waitUntil(() -> t.findViewById(android.R.id.button1).isEnabled());
		assertNull(shadowOf(t).getNextStartedActivity()); // an answer with an MB reference leads nowhere
		// Tile 2 is the bank transfer method: the IBAN, the transfer code and the zero commission
		// text.
		tiles.getChildAt(2).performClick();
		shown = visibleText(t.findViewById(R.id.content_frame));
		assertTrue(shown, shown.contains(PayUtils.getIbanFormat("PT50000201231234567890154")));
		assertTrue(shown.contains(PayUtils.getTransfCodeFormat(code)));
		assertTrue(shown.contains(t.getString(R.string.commission_zero))); // its fee
	}

	@Test
	public void topUpRefusesMissingOrTooSmallOtherValue() throws Exception {
		TopUp t = topUp();
		Gallery g = (Gallery) t.findViewById(R.id.gallery);
		g.setSelection(g.getCount() - 1); // other value
		// An empty other value shows the top up error.
		t.onTopUpClick(null);
		assertTrue(dialogText().contains(t.getString(R.string.top_up_error)));
		EditText value = (EditText) t.findViewById(R.id.value);
		// The field ends as 5,00, which is refused with the same error; no movement is created.
		value.setText("5"); // a lone digit, without the ",00" tail
		value.setText("5,00");
		t.onTopUpClick(null);
		assertTrue(dialogText().contains(t.getString(R.string.top_up_error)));
		assertTrue(ana().wallet().movements.isEmpty());
	}

	/** Transfer at this tab: 0 transfer, 1 request, 2 request list. */
	private static Transfer transfer(int tab) {
		Transfer t = Robolectric.buildActivity(Transfer.class).setup().get();
		((ViewPager) t.findViewById(R.id.viewpager)).setCurrentItem(tab, false);
		// Lets the pager attach the selected tab's fragment before callers look it up.
		ShadowLooper.idleMainLooper();
		return t;
	}

	private static EditText amountField(Transfer t) {
		return (EditText) MoneyTest.tab(t, RequestMoneyFormFragment.class).findViewById(R.id.ammount);
	}

	private static void type(EditText field, String digits) {
		// Appends one character at a time, as typed keys, so the field formats the amount after
		// each one.
		for (char d : digits.toCharArray()) field.append(String.valueOf(d));
	}

	@Test
	public void transferQrCodeCarriesTheAmount() throws Exception {
		MoneyTest.signIn();
		Transfer t = transfer(1);
		// The digits 1, 2, 5, 0 must show up in the QR text between semicolons, followed by the
		// user's email.
		type(amountField(t), "1250");
		t.onWriteCodeClick(null);
		TransfQrCode qr = follow(t);
		String text = qrText((ImageView) qr.findViewById(android.R.id.icon));
		assertTrue(text, text.contains(";1250;ana@example.com;"));
		// Taps each touchable control of the QR screen; the test passes if none of them throws.
		for (View v : qr.findViewById(android.R.id.content).getTouchables()) v.performClick(); // each shown control has its handler
	}

	private static State.MoneyRequest askAna(String amount) {
		// A request from the merchant to the signed-in user, stored straight in the backend with
		// an id from nextId.
		State.MoneyRequest q = new State.MoneyRequest();
		q.id = Backend.state().nextId("rq");
		q.from = Backend.state().user("cafe@example.com");
		q.to = ana();
		q.amount = new BigDecimal(amount);
		Backend.state().requests.add(q);
		return q;
	}

	@Test
	public void requestsListAcceptRejectAndSendNew() throws Exception {
		MoneyTest.signIn();
		State.MoneyRequest five = askAna("5.00");
		State.MoneyRequest seven = askAna("7.00");
		Transfer t = transfer(2);
		ListView list = (ListView) MoneyTest.tab(t, RequestMoneyListFragment.class).findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// Accepting moves 5.00 from the user to the merchant, 100.00 down to 95.00.
		list.getAdapter().getView(1, null, list).findViewById(R.id.btn_accept).performClick(); // the oldest: 5,00
		waitUntil(() -> "COMPLETED".equals(five.status));
		assertEquals(new BigDecimal("95.00"), ana().wallet().balance);
		assertEquals(new BigDecimal("5.00"), Backend.state().user("cafe@example.com").wallet().balance);
		// The accepted request leaves the list; the remaining one is rejected.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_rejected).performClick();
		waitUntil(() -> "REJECTED".equals(seven.status));

		((ViewPager) t.findViewById(R.id.viewpager)).setCurrentItem(1, false);
		View form = MoneyTest.tab(t, RequestMoneyFormFragment.class);
		((EditText) form.findViewById(R.id.email)).setText("cafe@example.com");
		// The digits 3, 0, 0 make 3,00, stored as 3.00.
		type(amountField(t), "300");
		((EditText) form.findViewById(R.id.msg)).setText("coffees");
		form.findViewById(R.id.confirmBtn).performClick();
		ok();
		waitUntil(() -> Backend.state().requests.size() == 3);
		// Two requests existed already, so the new one is at index 2.
		State.MoneyRequest sent = Backend.state().requests.get(2);
		assertEquals(ana(), sent.from);
		assertEquals(new BigDecimal("3.00"), sent.amount);
		assertEquals("coffees", sent.message);
		// After sending, the pager moves to tab 2, the request list.
		waitUntil(() -> ((ViewPager) t.findViewById(R.id.viewpager)).getCurrentItem() == 2);
	}

	@Test
	public void requestFormRefusesNoEmailAndTooMuch() throws Exception {
		MoneyTest.signIn();
		Transfer t = transfer(1);
		View form = MoneyTest.tab(t, RequestMoneyFormFragment.class);
		// With no email the request is refused with the no-email message.
		type(amountField(t), "300");
		t.onConfirmRequestClick(null);
		assertTrue(dialogText().contains(t.getString(R.string.transfer_problem_no_email)));
		((EditText) form.findViewById(R.id.email)).setText("cafe@example.com");
		// Appending 0, 0, 0 after 300 gives 3000,00, refused with the same error_40012 message
		// seen with the refund.
		type(amountField(t), "000");
		t.onConfirmRequestClick(null);
		assertTrue(dialogText(), dialogText().contains(t.getString(R.string.error_40012)));
		assertEquals(0, Backend.state().requests.size());
	}
}
