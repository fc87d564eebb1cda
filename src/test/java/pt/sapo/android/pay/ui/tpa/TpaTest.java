/*
 * Drives the merchant terminal screens end to end under Robolectric against the in-process Backend
 * state, checking both what the screens show and what Backend records. Each test logs the cafe in
 * and enters the PIN so the launcher reaches HomeTpa, then charges amounts, collects payments,
 * picks employees, stamps punch cards or reads the totals report. Many steps start the next
 * activity later rather than at once, so tests poll until an intent is queued and hand the
 * activity to follow before using it. Helpers find buttons by label in the view tree, open drawer
 * rows, wait for a newer dialog, seed cards and read the latest checkout.
 */
package pt.sapo.android.pay.ui.tpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.services.BrokerService;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.ui.tpa.topLevel.PunchCardHistory;
import pt.sapo.android.pay.ui.tpa.topLevel.PunchCardRead;
import pt.sapo.android.pay.ui.tpa.topLevel.PunchCardSearch;
import pt.sapo.android.pay.ui.tpa.topLevel.Report;
import pt.sapo.android.paysdk.bocalls.PTPay;

/** The merchant terminal. */
public class TpaTest extends AppTest {

	/**
	 * Context for login, for building screens and services, and for the resource strings the
	 * assertions compare against.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is created, before any step runs, so dialogAfter(null) can
	 * tell this test's dialogs from one left over in the shadow state.
	 */
	private final Dialog earlier = ShadowDialog.getLatestDialog();

	/** The merchant logs in, opens a TPA session with the PIN, and Launcher brings up HomeTpa. */
	private HomeTpa terminal() throws Exception {
		PTPay.login(app, "cafe@example.com", "cafe12345");
		// setup() runs the whole create, start and resume cycle, so the keypad is ready before
		// digits are pressed.
		Pin pin = Robolectric.buildActivity(Pin.class, new Intent(app, Pin.class).putExtra("GO_TO_TPA", true)).setup().get();
		// split("") gives the four single-digit strings in order, each pressed as its own key.
		for (String d : "4321".split("")) {
			pin.buttonPress(d);
		}
		// The PIN check ends before the next screen is queued, so the test polls until Pin has
		// started something and only then follows it.
		waitUntil(() -> shadowOf(pin).peekNextStartedActivity() != null);
		Activity launcher = follow(pin);
		// Launcher's own start of HomeTpa also comes later, so the same wait is needed again.
		waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		return follow(launcher);
	}

	/** Types the amount on the keypad and taps OK. */
	private void charge(HomeTpa home, String digits) {
		// Each digit is pressed through the on-screen Button carrying that label, so the label
		// must exist in HomeTpa's layout; a missing one makes find return null.
		for (String d : digits.split("")) {
			home.buttonPress(button(home, d));
		}
		home.findViewById(R.id.btn_ok).performClick();
	}

	private static Button button(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search in child order: the first Button whose text equals the label wins, so
	 * with duplicate labels the earliest in layout order is returned; null when nothing matches.
	 */
	private static Button find(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		// Only ViewGroups have children to descend into; any other non-matching view ends that
		// branch.
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				Button b = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** HomeTpa charges the amount; Android starts PaymentMethods and the BrokerService it asks for. */
	private PaymentMethods collect(String digits) throws Exception {
		return collect(terminal(), digits);
	}

	private PaymentMethods collect(HomeTpa home, String digits) throws Exception {
		charge(home, digits);
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		PaymentMethods methods = follow(home);
		// Robolectric does not run services an activity starts, so the queued BrokerService intent
		// is built here and given onCreate and onStartCommand, with no flags and start id 1.
		Robolectric.buildService(BrokerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return methods;
	}

	private static String text(Activity a) {
		return visibleText(a.getWindow().getDecorView());
	}

	/** Opens the drawer and taps the row with this title; the screen starts once the drawer has closed. */
	private static void drawer(Activity a, int title) {
		// Tapping the home item opens the navigation drawer.
		shadowOf(a).clickMenuItem(android.R.id.home);
		// Advances the main looper's clock by one second so delayed work, such as the drawer
		// opening, runs before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView list = (ListView) a.findViewById(R.id.left_drawer);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row, so matching does not
			// depend on which rows are laid out.
			View row = list.getAdapter().getView(i, null, list);
			if (visibleText(row).contains(a.getString(title))) {
				list.performItemClick(row, i, i);
				// The same one-second advance lets the drawer close so the chosen screen is
				// started before the caller follows it.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return;
			}
		}
		// Reaching this point means no row carried the title.
		fail("no drawer row " + a.getString(title));
	}

	/** Waits for the latest dialog to be one other than before (null: than any of an earlier test), and returns it. */
	private AlertDialog dialogAfter(Dialog before) {
		Dialog old = before != null ? before : earlier;
		// Compares by identity, so a new dialog counts even if its text matches the old one; it
		// must also be showing, not merely created.
		waitUntil(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing());
		// The cast requires an AlertDialog; any other Dialog type throws ClassCastException.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The showing dialog of this type, whatever other dialog came up meanwhile. */
	private static Dialog shown(Class<? extends Dialog> type) {
		// A one-element array lets the lambda store its result, since captured locals must be
		// effectively final.
		Dialog[] found = new Dialog[1];
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Every shown dialog is scanned, so the last showing match in the list is the one
				// kept.
				if (type.isInstance(d) && d.isShowing()) found[0] = d;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Types the digits one by one into an amount field, which formats them as cents. */
	private static void type(EditText amount, String digits) {
		for (String d : digits.split("")) {
			// Appending one character at a time lets the field's formatting react to each key; for
			// example "300" ends as 3,00.
			amount.append(d);
		}
	}

	private static String message(AlertDialog d) {
		return visibleText(d.getWindow().getDecorView());
	}

	/** A customer's card of the merchant's punch program, with this many stamps. */
	private static State.Card card(int punches) {
		State st = Backend.state();
		State.Card c = new State.Card();
		// Card ids are ints, so the next id from the state must parse as an integer.
		c.id = Integer.parseInt(st.nextId(""));
		// The program is the cafe's punch program, so the cafe's terminal can stamp and redeem
		// this card.
		c.program = st.punchProgram(st.user("cafe@example.com"));
		c.owner = st.user("ana@example.com");
		c.punches = punches;
		// Keyed by the id's string form; the returned object is the stored one, so tests can watch
		// punches change through it.
		st.loyaltyCards.put(String.valueOf(c.id), c);
		return c;
	}

	private static State.Checkout lastCheckout() {
		State.Checkout last = null;
		// Keeps the last value iterated, which is the newest checkout only when the map iterates
		// in insertion order; null when there are none.
		for (State.Checkout c : Backend.state().checkouts.values()) {
			last = c;
		}
		return last;
	}

	@Test
	public void chargeAnAmount() throws Exception {
		HomeTpa home = terminal();
		charge(home, "250");
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		PaymentMethods methods = follow(home);
		assertEquals("NEW", lastCheckout().status);
		// compareTo ignores scale, so 2.5 and 2.50 both pass, unlike equals; the typed 250 is read
		// as cents.
		assertEquals(0, lastCheckout().amount.compareTo(new BigDecimal("2.50")));
		// The screen shows the amount with a decimal comma.
		assertTrue(visibleText(methods.getWindow().getDecorView()), visibleText(methods.getWindow().getDecorView()).contains("2,50"));
	}

	@Test
	public void collectBySms() throws Exception {
		PaymentMethods methods = collect("250");
		shadowOf(methods).clickMenuItem(R.id.action_sms);
		assertTrue(text(methods).contains("4444"));
		// Simulates the customer's SMS; Backend returns an id that must be that of the latest
		// checkout.
		assertEquals(lastCheckout().id, Backend.smsReceived("351912345678", "PAY"));
		waitUntil(() -> shadowOf(methods).peekNextStartedActivity() != null);
		PaymentResult result = follow(methods);
		assertTrue(text(result), text(result).contains("Ana Silva"));
		assertTrue(text(result).contains(app.getString(R.string.payment_finished)));
		assertEquals("COMPLETED", lastCheckout().status);
		// The merchant's wallet holds exactly the 2.50 just paid.
		assertEquals(0, Backend.state().user("cafe@example.com").wallet().balance.compareTo(new BigDecimal("2.50")));
	}

	@Test
	public void readerPaymentAndReceiptByEmail() throws Exception {
		// 1000 is read as 10,00, which the receipt mail later shows as 10.00.
		PaymentMethods methods = collect("1000");
		assertTrue(button(methods, "Reader").isShown());
		button(methods, "Reader").performClick();
		Backend.readerPaid(lastCheckout().id);
		waitUntil(() -> shadowOf(methods).peekNextStartedActivity() != null);
		PaymentResult result = follow(methods);
		assertTrue(text(result), text(result).contains(app.getString(R.string.payment_finished)));
		result.findViewById(R.id.receiptBtn).performClick();
		// Receipt starts at once on the tap, so no wait is needed before following it.
		Receipt receipt = follow(result);
		((EditText) receipt.findViewById(R.id.receipt_email)).setText("client@example.com");
		button(receipt, "Send").performClick();
		// The mail is sent later, so the test waits until Backend has recorded one.
		waitUntil(() -> !Backend.state().mails.isEmpty());
		assertEquals("client@example.com", Backend.state().mails.get(0)[0]);
		// Index 0 of a mail entry is the recipient and index 2 the text carrying the amount.
		assertTrue(Backend.state().mails.get(0)[2].contains("10.00"));
	}

	@Test
	public void employeeScreen() throws Exception {
		HomeTpa home = terminal();
		shadowOf(home).clickMenuItem(R.id.action_employee);
		// With no employee set yet, the menu item asks for a name in a dialog; the second tap
		// below opens the Employee list instead.
		AlertDialog ask = dialogAfter(null);
		((EditText) ask.findViewById(android.R.id.edit)).setText("Rita");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running pending main-thread work lets the dialog's click handler update HomeTpa before
		// its text is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(home).contains("Rita"));
		shadowOf(home).clickMenuItem(R.id.action_employee);
		Employee employee = follow(home);
		shadowOf(employee).clickMenuItem(R.id.action_add);
		AlertDialog add = dialogAfter(ask);
		((EditText) add.findViewById(android.R.id.edit)).setText("Tiago");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) employee.findViewById(android.R.id.list);
		// The row is found through the adapter's item, not by its place on screen.
		int tiago = ((ArrayAdapter<String>) list.getAdapter()).getPosition("Tiago");
		list.performItemClick(list.getAdapter().getView(tiago, null, list), tiago, tiago);
		assertTrue(employee.isFinishing());
		collect(home, "300");
		// The next checkout records the employee chosen in the list.
		assertEquals("Tiago", lastCheckout().employee);
	}

	@Test
	public void readCardByQrStampAndFreeMeal() throws Exception {
		HomeTpa home = terminal();
		// Nine stamps leave the card one short of the ten asserted after stamping.
		State.Card c = card(9);
		drawer(home, R.string.d_pushCards_tpa_read);
		// Instead of running the scanner that the drawer row started, the test adds the scanned
		// text to that intent and builds PunchCardRead from it.
		Intent scan = shadowOf(home).getNextStartedActivity().putExtra("SCAN_TEXT", "cardId;" + c.id + ";t1");
		PunchCardRead read = Robolectric.buildActivity(PunchCardRead.class, scan).setup().get();
		AlertDialog price = dialogAfter(null);
		type((EditText) price.findViewById(android.R.id.edit), "300");
		price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog done = dialogAfter(price);
		assertTrue(message(done).contains(app.getString(R.string.pc_qr_code_tpa_stamp)));
		// The stamp brings the card from 9 to 10, and Backend then gives it the reward code read
		// below.
		assertEquals(10, c.punches);
		String reward = c.rewardCode;
		// new Intent(scan) copies the intent so only SCAN_TEXT changes, now naming the reward
		// code.
		read = Robolectric.buildActivity(PunchCardRead.class, new Intent(scan).putExtra("SCAN_TEXT", "rewardCode;" + reward + ";t2")).setup().get();
		done = dialogAfter(done);
		assertTrue(message(done).contains(app.getString(R.string.pc_qr_code_tpa_redeem)));
		assertEquals(0, c.punches);
		// Index 1 is the second loyalty event, following the stamp at index 0.
		assertEquals("REWARD", Backend.state().loyaltyEvents.get(1).eventType);
	}

	@Test
	public void searchByHandAndHistory() throws Exception {
		HomeTpa home = terminal();
		State.Card c = card(2);
		drawer(home, R.string.d_bonus_manual);
		PunchCardSearch search = follow(home);
		((EditText) search.findViewById(android.R.id.edit)).setText(" " + c.id + " ");
		search.onSubmitClick(null);
		waitUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
		Activity detail = follow(search);
		// The card detail loads later, so the test waits until the stamp button is visible.
		waitUntil(() -> detail.findViewById(R.id.stampBtn).isShown());
		detail.findViewById(R.id.stampBtn).performClick();
		AlertDialog price = dialogAfter(null);
		type((EditText) price.findViewById(android.R.id.edit), "250");
		price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The stamp lands later, taking the card from 2 to 3 punches.
		waitUntil(() -> c.punches == 3);
		drawer(home, R.string.d_pushCards_tpa_history);
		PunchCardHistory history = follow(home);
		ListView list = (ListView) history.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(visibleText(list.getAdapter().getView(0, null, list)).contains(String.valueOf(c.id)));
	}

	@Test
	public void totalsReport() throws Exception {
		HomeTpa home = terminal();
		collect(home, "250");
		// Paying by SMS also queues a result screen, which may be started before or after the
		// report.
		Backend.smsReceived("351912345678", "PAY");
		drawer(home, R.string.d_report);
		Intent[] next = new Intent[1]; // the report, whenever the payment's result screen comes
		// getNextStartedActivity removes each intent it returns, so other started screens are
		// passed over until the report's intent comes up.
		waitUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& next[0].getComponent().getClassName().equals(Report.class.getName()));
		Report report = Robolectric.buildActivity(Report.class, next[0]).setup().get();
		TextView total = (TextView) report.findViewById(R.id.balance);
		// The total includes the 2,50 payment made above.
		waitUntil(() -> total.getText().toString().contains("2,50"));
		report.findViewById(android.R.id.text1).performClick();
		DatePickerDialog date = (DatePickerDialog) shown(DatePickerDialog.class);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Calendar.MONTH is zero-based, as updateDate expects, so the fields pass across
		// unchanged.
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((AlertDialog) shown(TimePickerDialog.class)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		button(report, "OK").performClick();
		// With the date moved to tomorrow, the report's total falls to 0,00.
		waitUntil(() -> total.getText().toString().contains("0,00"));
	}

	@Test
	public void keypadSumsClearsAndRefusesBelowMinimum() throws Exception {
		HomeTpa home = terminal();
		assertTrue(button(home, "+").isShown());
		// 100 plus 150 as cents is 1,00 plus 1,50, which gives the 2,50 checked below.
		for (String k : new String[] { "1", "0", "0", "+", "1", "5", "0" }) {
			home.buttonPress(button(home, k));
		}
		home.findViewById(R.id.btn_ok).performClick();
		assertTrue(text(home), text(home).contains("2,50"));
		home.buttonPress(button(home, "C"));
		// After C clears the keypad, 10 is only 0,10, which the terminal refuses.
		charge(home, "10");
		AlertDialog min = dialogAfter(null);
		// Formatting with an empty value, dropping dots and trimming leaves the message's fixed
		// wording, so the check does not depend on how the minimum is written.
		assertTrue(message(min).contains(app.getString(R.string.home_tpa_min_value, "").replace(".", "").trim()));
		// The refused amount creates no checkout.
		assertTrue(Backend.state().checkouts.isEmpty());
	}

	@Test
	public void cancelVoidsAndUnknownNfcPayerFails() throws Exception {
		PaymentMethods methods = collect("250");
		State.Checkout first = lastCheckout();
		button(methods, "Cancel").performClick();
		// first holds the checkout object itself, so its status can be polled after Cancel.
		waitUntil(() -> "VOIDED".equals(first.status));
		assertTrue(methods.isFinishing());
		PaymentMethods nfc = collect(terminal(), "300");
		// The tag names a session Backend does not know.
		NdefMessage tag = new NdefMessage(NdefRecord.createMime("text/plain", "NFC;Ana;123;nosuchsession".getBytes()));
		// Calling onNewIntent directly stands in for Android's dispatch of a discovered NFC tag.
		nfc.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { tag }));
		waitUntil(() -> shadowOf(nfc).peekNextStartedActivity() != null);
		PaymentResult result = follow(nfc);
		assertTrue(text(result), text(result).contains(app.getString(R.string.payment_cancelled)));
		// The failed NFC payer leaves the checkout NEW, though the result screen says cancelled.
		assertEquals("NEW", lastCheckout().status);
	}

	@Test
	public void receiptNeedsAValidEmail() throws Exception {
		// Built straight with id "x" and no checkout, since both checks refuse the address before
		// anything is sent.
		Receipt receipt = Robolectric.buildActivity(Receipt.class, new Intent(app, Receipt.class).putExtra("id", "x")).setup().get();
		button(receipt, "Send").performClick();
		assertEquals(app.getString(R.string.empty_email_error), ShadowToast.getTextOfLatestToast());
		((EditText) receipt.findViewById(R.id.receipt_email)).setText("not-an-email");
		button(receipt, "Send").performClick();
		assertEquals(app.getString(R.string.problem_email), ShadowToast.getTextOfLatestToast());
		assertTrue(Backend.state().mails.isEmpty());
	}

	@Test
	public void cardReadRefusesBadCodesAndSmallAmounts() throws Exception {
		terminal();
		State.Card c = card(0);
		Intent scan = new Intent(app, PunchCardRead.class).setAction("PAY.SCAN");
		// A code with an unknown prefix is refused as invalid.
		Robolectric.buildActivity(PunchCardRead.class, new Intent(scan).putExtra("SCAN_TEXT", "coupon;1;t")).setup();
		AlertDialog invalid = dialogAfter(null);
		assertTrue(message(invalid).contains(app.getString(R.string.pc_qr_code_invalid)));
		Robolectric.buildActivity(PunchCardRead.class, new Intent(scan).putExtra("SCAN_TEXT", "rewardCode;999;t")).setup();
		// An unknown reward code brings up a new dialog; only its appearance is checked.
		AlertDialog unknown = dialogAfter(invalid);
		Robolectric.buildActivity(PunchCardRead.class, new Intent(scan).putExtra("SCAN_TEXT", "cardId;" + c.id + ";t")).setup();
		AlertDialog price = dialogAfter(unknown);
		type((EditText) price.findViewById(android.R.id.edit), "100");
		price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 100 is 1,00, and the dialog that follows names 2,00.
		AlertDialog small = dialogAfter(price);
		assertTrue(message(small), message(small).contains("2,00"));
		small.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dialogAfter(small);
		assertEquals(0, c.punches);
		// Neither the small amount nor the bad codes stamp the card or log a loyalty event.
		assertTrue(Backend.state().loyaltyEvents.isEmpty());
	}

	@Test
	public void searchNeedsACardThatExists() throws Exception {
		HomeTpa home = terminal();
		drawer(home, R.string.d_bonus_manual);
		PunchCardSearch search = follow(home);
		// Submitting with the field empty names the field's hint in the error.
		search.onSubmitClick(null);
		AlertDialog empty = dialogAfter(null);
		assertTrue(message(empty).contains(app.getString(R.string.problem_no_parameter, app.getString(R.string.pc_card_read_manual_hint))));
		((EditText) search.findViewById(android.R.id.edit)).setText("424242");
		// An id with no card behind it gives a different error.
		search.onSubmitClick(null);
		AlertDialog none = dialogAfter(empty);
		assertTrue(message(none).contains(app.getString(R.string.bonus_manual_10004)));
	}
}
