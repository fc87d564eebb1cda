/*
 * Follows the web login route through Launcher's result routing: a long press on Login's button
 * ends Login with 998, Launcher then starts LemonoginWebView, whose lemonogin link hands
 * credentials back, and Launcher reopens Login with them filled in. A normal login then finishes
 * with -4, and Launcher opens Home. After each screen finishes, back from AccountFlowsTest is
 * called with Launcher and that screen.
 */
package pt.sapo.android.pay.lemonogin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pt.sapo.android.pay.ui.register.AccountFlowsTest.*;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Login;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.connectivity.EnvironmentType;
import pt.sapo.android.paysdk.constants.PayConstants;

/** Log in through the web page, result 998/999 routing in Launcher. */
public class LemonoginTest extends AppTest {

	@Test
	public void webLogin() throws Exception {
		// New devices of this user count as verified in the backend before the final login runs.
		Backend.state().user("ana@example.com").newDevicesVerified = true;
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		EnvironmentType env = PayConstants.envType;
		// PayConstants.envType is static and AppTest does not reset it, so the finally block
		// restores it even if follow throws.
		PTPay.setProductionMode(EnvironmentType.DEV); // the long press is in dev and staging builds
		Login login;
		try {
			login = follow(launcher);
		} finally {
			PTPay.setProductionMode(env);
		}
		login.findViewById(R.id.loginButton).performLongClick();
		assertEquals(998, shadowOf(login).getResultCode());
		back(launcher, login);
		LemonoginWebView web = follow(launcher);
		WebView page = (WebView) web.findViewById(R.id.webview);
		// The WebViewClient is called directly with the link, as if the page had navigated to it;
		// the username and password in its query string end up in Login's fields.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "lemonogin://login?username=ana@example.com&password=ana12345");
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		back(launcher, web);
		Login again = follow(launcher);
		assertEquals("ana@example.com", ((EditText) again.findViewById(R.id.email)).getText().toString());
		assertEquals("ana12345", ((EditText) again.findViewById(R.id.password)).getText().toString());
		again.findViewById(R.id.loginButton).performClick();
		waitUntil(again::isFinishing);
		// Launcher receives -4 after this login and opens Home.
		assertEquals(-4, shadowOf(again).getResultCode());
		back(launcher, again);
		assertEquals(Home.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
