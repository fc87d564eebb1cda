/*
 * Tests of the signed-in home screen and of a wallet-to-wallet transfer, plus helpers the other
 * test classes reuse. signIn opens a session straight through the SDK calls rather than through
 * the Login and Pin screens. home builds Home and waits for the balance. tab finds a Transfer page
 * by its fragment class. The signed-in user starts with 100.00; the tests check balances in both
 * the screens and the Backend state.
 */
package pt.sapo.android.pay.ui.topLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlertDialog;
import android.os.Looper;

import java.time.Duration;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.math.BigDecimal;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.fragment.TransferFragment;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementElementObject;
import pt.sapo.android.paysdk.jsonobjects.SessionObject;

/** The money screens of a logged-in user. */
public class MoneyTest extends AppTest {

	/** Logs ana in as Login and Pin do (device verified beforehand). */
	public static void signIn() throws Exception {
		// Set in the backend state before PTPay.login runs, so the login is made with the flag
		// already on.
		Backend.state().user("ana@example.com").newDevicesVerified = true;
		Context c = RuntimeEnvironment.getApplication();
		PTPay.login(c, "ana@example.com", "ana12345");
		// Earlier session token variables are cleared before the PIN session is opened, and its
		// config is stored in PayApp for the screens to read.
		PayApp.INSTANCE.clearSessionTokenVariables();
		SessionObject s = PTPay.getSession(c, "1234");
		PayApp.INSTANCE.setConfigObject(c, false, s.getConfig());
	}

	/** Home of the signed-in user, once the balance is read. */
	static Home home() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The drawer balance is formatted with a comma as decimal separator (for example 120,00),
		// so a comma means the balance has arrived.
		waitUntil(() -> visibleText(home.findViewById(R.id.ll_drawer_balance)).contains(","));
		return home;
	}

	/** The view of the tab of this type. */
	static View tab(Transfer t, Class<?> type) {
		// Returns the view of the first attached fragment of this class; fails with an
		// AssertionError naming the class if none is attached.
		for (Fragment f : t.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f.getView();
		}
		throw new AssertionError(type);
	}

	@Test
	public void homeShowsBalanceMovementsAndDrawerOpensHistory() throws Exception {
		signIn();
		Context c = RuntimeEnvironment.getApplication();
		// A settled top up of 20 on the starting 100 makes the balance 120,00 shown below.
		String id = MyPtPay.topUpWithMb(c, new BigDecimal("20")).getId();
		Backend.settle(id);
		Home home = home();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter().getCount() > 2);
		assertTrue(visibleText(home.findViewById(R.id.ll_drawer_balance)).contains("120,00"));
		// Row 2 of the home list must be the movement of this top up.
		assertEquals(id, ((MovementElementObject) list.getAdapter().getItem(2)).getId());
		shadowOf(home).clickMenuItem(android.R.id.home);
		DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// Position 7 in the drawer's row order.
		int history = 7; // Home, Pay, Top up, Cards, Bank accounts, Transfer, Loyalty, History
		drawer.performItemClick(drawer.getAdapter().getView(history, null, drawer), history, history);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Only checks that History was started; it is not built.
		assertEquals(History.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void transferToAnotherWallet() throws Exception {
		signIn();
		Home home = home();
		home.onTransferClick(home.findViewById(R.id.ll_drawer_balance));
		Transfer t = follow(home);
		View form = tab(t, TransferFragment.class);
		((EditText) form.findViewById(R.id.email)).setText("cafe@example.com");
		// The amount field takes cents: the digits 5, 0, 0 appended one by one show as 5,00.
		for (char digit : "500".toCharArray()) {
			((EditText) form.findViewById(R.id.ammount)).append(String.valueOf(digit)); // key by key, shown as 5,00
		}
		// Confirming opens a dialog whose positive button sends the transfer.
		t.onConfirmTransferClick(t.findViewById(R.id.confirmBtn));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Intents without a component are dropped as they come, so the wait ends on the first
		// intent for a screen.
		waitUntil(() -> {
			Intent i = shadowOf(t).peekNextStartedActivity();
			if (i != null && i.getComponent() == null) shadowOf(t).getNextStartedActivity(); // a permission request
			return i != null && i.getComponent() != null;
		});
		assertEquals(Home.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		// 100.00 less the 5.00 sent leaves 95.00; the receiving wallet starts at 0.
		assertEquals(new BigDecimal("95.00"), Backend.state().user("ana@example.com").wallet().balance);
		assertEquals(new BigDecimal("5.00"), Backend.state().user("cafe@example.com").wallet().balance);
	}
}
