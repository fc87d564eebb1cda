/*
 * Builds Launcher through setup and reads which screen it asked to start, once on a fresh install
 * and once with an auth token stored first.
 */
package pt.sapo.android.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.pay.ui.register.Login;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

/** The app starts and Launcher routes by the stored login. */
public class LauncherTest extends AppTest {

	/**
	 * Only the start intent is read, so the target screen is never built; if Launcher started
	 * nothing, getNextStartedActivity returns null and this throws.
	 */
	private String nextScreen() {
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void freshInstallGoesToLogin() {
		assertEquals(Login.class.getName(), nextScreen());
	}

	@Test
	public void storedLoginGoesToPin() {
		// The token must be stored before Launcher is built, because setup already makes the
		// routing choice.
		SharedPreferencesManager.storeAuthToken(RuntimeEnvironment.getApplication(), "a1b2");
		assertEquals(Pin.class.getName(), nextScreen());
	}
}
