/*
 * Covers two flows. In the first, Ana picks her second wallet after login, and unlocking with the
 * PIN binds the new session to that wallet. In the second, MyWebView opens the password recovery
 * and terms pages, and the test checks the URL each one loads and the result of going back. Login,
 * result hand-back and PIN keys come from AccountFlowsTest's static helpers.
 */
package pt.sapo.android.pay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.sapo.android.pay.ui.register.AccountFlowsTest.*;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Login;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.register.Register;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.utils.SaveVariablesUtils;

/** Pick a wallet; password recovery and terms pages. */
public class WalletsAndPagesTest extends AppTest {

	@Test
	public void pickWallet() throws Exception {
		State.User ana = Backend.state().user("ana@example.com");
		ana.newDevicesVerified = true;
		// Ana now has two wallets, so Launcher's next screen after login is MultiWallets.
		State.Wallet savings = Backend.state().addWallet(ana, "Ana Savings");
		Launcher launcher = logIn("ana@example.com", "ana12345");
		MultiWallets pick = follow(launcher);
		ListView list = (ListView) pick.findViewById(android.R.id.list);
		// Waits until the list adapter holds both wallets.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Position 1 is the second entry, the savings wallet, as the stored wallet id below
		// confirms.
		shadowOf(list).performItemClick(1);
		pick.findViewById(android.R.id.button1).performClick();
		waitUntil(pick::isFinishing);
		assertTrue(ShadowLog.getLogsForTag("MultiWallets").stream().noneMatch(l -> l.throwable != null)); // the search item is read where it is kept
		assertEquals(savings.publicId, SaveVariablesUtils.getWalletId(pick));
		assertEquals(-4, shadowOf(pick).getResultCode());
		// The Pin intent is taken from the picker before its result goes back, because Launcher
		// then starts Home on its own queue.
		Intent pinIntent = shadowOf(pick).getNextStartedActivity();
		back(launcher, pick);
		assertEquals(Home.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		Pin pin = Robolectric.buildActivity(Pin.class, pinIntent).setup().get();
		press(pin, "1234");
		waitUntil(pin::isFinishing);
		// Unlocking with 1234 opens a session bound to the savings wallet.
		assertTrue(Backend.state().sessions.values().stream().anyMatch(s -> s.wallet == savings));
	}

	static String page(Activity web) {
		// Returns the last URL loaded in the activity's WebView.
		return shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
	}

	@Test
	public void passwordRecoveryAndTerms() throws Exception {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Login login = follow(launcher);
		// The click handler is called directly with a null view.
		login.onPwdRecoveryClick(null);
		back(launcher, login);
		MyWebView recovery = follow(launcher);
		assertEquals("https://127.0.0.1:18443/pages/recovery", page(recovery));
		assertEquals("Password recovery", recovery.getTitle());
		recovery.onBackPressed();
		back(launcher, recovery);
		// Backing out of the recovery page makes Launcher start Login again.
		assertEquals(Login.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		Register register = Robolectric.buildActivity(Register.class).setup().get();
		register.findViewById(R.id.tv_tc).performClick();
		MyWebView terms = follow(register);
		assertEquals("https://127.0.0.1:18443/pages/terms", page(terms));
		terms.onBackPressed();
		// Leaving the terms page reports RESULT_OK to Register.
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
	}
}
