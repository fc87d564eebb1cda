/*
 * Robolectric tests for the history list and its filter screen, the movement detail with its share
 * and refund actions, and the bank account screens, all run against the in-process Backend state.
 * Each test signs in through MoneyTest.signIn, builds activities with Robolectric and uses
 * waitUntil to let asynchronous answers reach the adapters before asserting. Screens started for a
 * result are followed by hand: the recorded intent is built into a new activity, and its result is
 * handed back with receiveResult. Assertions check both what the screens show and what the Backend
 * state holds afterwards.
 */
package pt.sapo.android.pay.ui.topLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.math.BigDecimal;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.os.Looper;

import backend.Backend;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.AccountAdd;
import pt.sapo.android.pay.ui.AccountDetail;
import pt.sapo.android.pay.ui.HistoryDetail;
import pt.sapo.android.pay.ui.HistoryFilter;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;

/** History with filter, detail and share; bank accounts. */
public class HistoryAccountsTest extends AppTest {

	/**
	 * Returns the visible text of the most recently shown dialog, or an empty string when none was
	 * shown, so callers' contains checks fail instead of throwing.
	 */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? "" : visibleText(d.getWindow().getDecorView());
	}

	/** Taps the row at this position of the list. */
	private static void tap(ListView list, int position) {
		// A fresh row view from the adapter is passed with the position used as both position and
		// id, so the list's item click listener runs as on a real tap without the list being laid
		// out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The list of the filter tab at this position, brought on screen. */
	private static ListView tab(HistoryFilter f, int position) {
		((android.support.v4.view.ViewPager) f.findViewById(R.id.viewpager)).setCurrentItem(position, false);
		// Runs pending main-thread work so the page selected just above gets its fragment and view
		// before they are looked up.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// Asks the pager's adapter for the fragment at this position; the list inside that
		// fragment's view is what the test taps.
		Fragment page = (Fragment) ((android.support.v4.view.ViewPager) f.findViewById(R.id.viewpager)).getAdapter()
				.instantiateItem((android.view.ViewGroup) f.findViewById(R.id.viewpager), position);
		return (ListView) page.getView().findViewById(android.R.id.list);
	}

	@Test
	public void historyFilterDetailAndShare() throws Exception {
		// Two MB top ups of 20 and 30 and a transfer of 5; only the 30 one is settled, so the
		// history starts with three rows.
		MoneyTest.signIn();
		Context c = RuntimeEnvironment.getApplication();
		MyPtPay.topUpWithMb(c, new BigDecimal("20"));
		String settled = MyPtPay.topUpWithMb(c, new BigDecimal("30")).getId();
		Backend.settle(settled);
		MyPtPay.transferWithWalletPt(c, "cafe@example.com", new BigDecimal("5"));
		History h = Robolectric.buildActivity(History.class).setup().get();
		ListView list = (ListView) h.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 3);

		shadowOf(h).clickMenuItem(R.id.action_filter);
		Intent ask = shadowOf(h).getNextStartedActivityForResult().intent;
		HistoryFilter f = Robolectric.buildActivity(HistoryFilter.class, ask).setup().get();
		// The three filters together (today, completed, top ups) leave only the settled 30 top up:
		// the 20 one is not settled and the transfer is not a top up, so the list drops to one
		// row.
		tap(tab(f, 0), 1); // today
		tap(tab(f, 1), 3); // completed
		tap(tab(f, 2), 2); // top ups
		shadowOf(f).clickMenuItem(R.id.action_done);
		assertTrue(f.isFinishing());
		// Robolectric does not route results between activities, so the filter's result intent is
		// delivered to History here.
		shadowOf(h).receiveResult(ask, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		waitUntil(() -> list.getAdapter().getCount() == 1);

		tap(list, 0);
		HistoryDetail d = follow(h);
		shadowOf(d).clickMenuItem(R.id.action_share);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // my email
		// Waits for a mail whose second field is "Operation " followed by the settled id; the
		// first field is the recipient.
		waitUntil(() -> !Backend.state().mails.isEmpty() && ("Operation " + settled).equals(last()[1]));
		assertEquals("ana@example.com", last()[0]);
	}

	@Test
	public void merchantRefundsAPaymentButNotMoreThanIt() throws Exception {
		MoneyTest.signIn();
		Context c = RuntimeEnvironment.getApplication();
		// The signed-in user pays a checkout of 10 created for the merchant account, reading it
		// through its QR detail.
		PTPay.payWithWallet(c, PTPay.getQrDetail(c, Backend.state().createCheckout(Backend.state().user("cafe@example.com"), BigDecimal.TEN).id), null, null, null);
		// With the merchant's session opened by PIN, History lists the merchant's movements: the
		// single payment received.
		PTPay.login(c, "cafe@example.com", "cafe12345"); // the merchant signs in on this phone
		PayApp.INSTANCE.clearSessionTokenVariables();
		PayApp.INSTANCE.setConfigObject(c, false, PTPay.getSession(c, "4321").getConfig());
		History h = Robolectric.buildActivity(History.class).setup().get();
		ListView list = (ListView) h.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		tap(list, 0);
		HistoryDetail d = follow(h);
		// Asking to refund 10.01, one cent above the payment, must show the error_40012 message.
		d.onDialogPositiveClick(new BigDecimal("10.01"), null);
		assertTrue(dialogText().contains(d.getString(R.string.error_40012)));
		d.onRefundClick(null);
		// Idling the main looper lets the refund dialog opened just above be shown before its
		// button is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // the whole 10,00
		waitUntil(() -> dialogText().contains(d.getString(R.string.refund_subtitle_success)));
		// After the full refund the merchant is back to 0.00 and the payer to 100.00.
		assertEquals("0.00", Backend.state().user("cafe@example.com").wallet().balance.toPlainString());
		assertEquals("100.00", Backend.state().user("ana@example.com").wallet().balance.toPlainString());
	}

	/**
	 * Newest mail in the backend; callers check the list is non-empty first, since an empty list
	 * would make the index -1 and throw.
	 */
	private static String[] last() {
		return Backend.state().mails.get(Backend.state().mails.size() - 1);
	}

	/** Types the account into AccountAdd (opened from the Accounts menu) and taps add. */
	private static AccountAdd addAccount(Accounts accounts, String nib, String local, String bank) throws Exception {
		// The add action starts AccountAdd, which follow then builds from the recorded intent.
		shadowOf(accounts).clickMenuItem(R.id.action_add);
		AccountAdd add = follow(accounts);
		((EditText) add.findViewById(R.id.nib)).setText(nib);
		((EditText) add.findViewById(R.id.local)).setText(local);
		((EditText) add.findViewById(R.id.bank)).setText(bank);
		// button1 is the add button of the form; tapping it validates the three fields before
		// anything is sent.
		add.findViewById(android.R.id.button1).performClick();
		return add;
	}

	@Test
	public void accountsFromTheDrawerAddDetailDelete() throws Exception {
		MoneyTest.signIn();
		Home home = MoneyTest.home();
		// Opens the drawer, then two seconds of main-looper time let it settle before a row is
		// tapped.
		shadowOf(home).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		int row = 4; // Home, Pay, Top up, Cards, Bank accounts
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Accounts accounts = follow(home);
		// This NIB differs from the accepted one only in its last digit and must be refused as not
		// valid.
		AccountAdd add = addAccount(accounts, "0002 0123 1234 5678 9015 5", "Lisboa", "Ana Silva");
		assertTrue(dialogText().contains(accounts.getString(R.string.account_problem_not_valid)));
		((EditText) add.findViewById(R.id.nib)).setText("0002 0123 1234 5678 9015 4");
		add.findViewById(android.R.id.button1).performClick();
		waitUntil(add::isFinishing);
		AccountAdd second = addAccount(accounts, "0007 0000 0012 3456 7890 6", "Porto", "Ana Silva");
		waitUntil(second::isFinishing);
		// A new Accounts screen is built so its list loads both saved accounts from the backend.
		Accounts again = Robolectric.buildActivity(Accounts.class).setup().get();
		ListView list = (ListView) again.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		tap(list, 1);
		AccountDetail detail = follow(again);
		assertTrue(visibleText(detail.findViewById(R.id.pager)).contains("Porto"));
		View item = list.getAdapter().getView(1, null, list);
		// The long click selects row 1 (the second account), and the delete action then removes it
		// in the backend.
		list.getOnItemLongClickListener().onItemLongClick(list, item, 1, 1);
		shadowOf(again).clickMenuItem(R.id.action_delete);
		waitUntil(() -> Backend.state().user("ana@example.com").accounts.size() == 1);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// The remaining account is stored as PT50 followed by the 21 digits of the first NIB
		// without spaces.
		assertEquals("PT50000201231234567890154", Backend.state().user("ana@example.com").accounts.get(0).number);
	}

	@Test
	public void accountAddRefusesMissingFields() throws Exception {
		MoneyTest.signIn();
		Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
		// A missing local field, then a missing NIB, must each show a dialog naming that field,
		// and no account may be saved.
		addAccount(accounts, "0002 0123 1234 5678 9015 4", "", "Ana Silva");
		assertTrue(dialogText().contains(accounts.getString(R.string.local)));
		addAccount(accounts, "", "Lisboa", "Ana Silva");
		assertTrue(dialogText().contains(accounts.getString(R.string.nib)));
		assertTrue(Backend.state().user("ana@example.com").accounts.isEmpty());
	}
}
