/*
 * Logs the backend's merchant in from Launcher through Login into Home, then tests four things:
 * the Options screen (device rename, About, logout, shop choice, boot mode, PIN change), the
 * request log in the content provider behind MyRegisterTable, and session loss on screen off and
 * after time in background. Each check reads both sides: the backend State and the app's static
 * PayConstants.sessionToken or stored preferences. Two tests switch to USER_MERCHANT_TPA_MODE
 * midway to show the terminal path, where the session is kept.
 */
package pt.sapo.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.db.MyRegisterTable;
import pt.sapo.android.pay.ui.About;
import pt.sapo.android.pay.ui.register.Login;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.BootMode;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.topLevel.Options;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

/** Options, the local database line, session rules on screen off and in background. */
public class SettingsBackgroundTest extends AppTest {

	/**
	 * Held in a field so that home() can hand Login's result back to the same Launcher instance
	 * that started Login.
	 */
	private Launcher launcher;

	/** The merchant logs in from the app's start; Launcher then opens Home. */
	private ActivityController<Home> home() throws Exception {
		// On a fresh install Launcher starts Login, so follow builds the login screen.
		launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Login login = follow(launcher);
		((EditText) login.findViewById(R.id.email)).setText("cafe@example.com");
		((EditText) login.findViewById(R.id.password)).setText("cafe12345");
		// The login request runs in the background, and Login finishes only when it ends;
		// waitUntil pumps the main looper until then.
		login.findViewById(R.id.loginButton).performClick();
		waitUntil(login::isFinishing);
		// Robolectric does not pass results between activities by itself, so Login's result code
		// and intent are given to Launcher here, and Launcher then starts Home.
		shadowOf(launcher).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		// Returns the controller, not the activity, so the background tests can drive Home through
		// pause, stop and restart.
		return Robolectric.buildActivity(Home.class, next).setup();
	}

	/** Options, opened from Home's drawer. */
	private Options options() throws Exception {
		Home home = home().get();
		// Options is built straight from an explicit intent whose context is Home.
		Options options = Robolectric.buildActivity(Options.class, new Intent(home, Options.class)).setup().get();
		// The later lookups of the device name row need this view, so the test polls until
		// findViewById finds it.
		waitUntil(() -> options.findViewById(R.id.tv_device_name) != null);
		return options;
	}

	/**
	 * Searches depth first for the first TextView whose text equals the given string exactly, and
	 * returns null if none matches; rows that the tests do not look up by id are found this way.
	 */
	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The instanceof check in the loop condition means a plain view skips the loop and ends
		// with null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static State.Device device() {
		// Takes the first device the backend holds for the merchant; iterator().next() throws
		// NoSuchElementException if the user has no device.
		return Backend.state().user("cafe@example.com").devices.values().iterator().next();
	}

	/**
	 * The rename request is sent asynchronously after the positive button is clicked, so callers
	 * wait for the result before checking it.
	 */
	private static AlertDialog renameTo(Options options, String name) {
		options.findViewById(R.id.ll_device_name).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void renameDeviceAboutAndLogout() throws Exception {
		Options options = options();
		TextView deviceName = (TextView) options.findViewById(R.id.tv_device_name);
		// A name with a non-ASCII character checks that it comes back unchanged in the view, the
		// backend and the preferences.
		renameTo(options, "Balcão 2");
		waitUntil(() -> "Balcão 2".equals(deviceName.getText().toString()));
		assertEquals("Balcão 2", device().name);
		assertEquals("Balcão 2", SharedPreferencesManager.getDeviceName(options));

		// The About row is found by its English label, so this lookup depends on the test running
		// with the default strings.
		withText(options.getWindow().getDecorView(), "About").performClick();
		About about = follow(options);
		assertTrue(visibleText(about.getWindow().getDecorView()).contains(about.getPackageName()));

		// The token is captured before logout so that its removal from the backend's sessions map
		// can be checked afterwards.
		String session = PayConstants.sessionToken;
		options.findViewById(R.id.tv_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the confirm click posted, so the logout's effects are in place before
		// the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Backend.state().sessions.containsKey(session));
		assertNull(PayConstants.sessionToken);
		assertFalse(SaveVariablesUtils.isUserLoggedIn(options));
		assertEquals(Launcher.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void renameRulesAndExpiredSession() throws Exception {
		Options options = options();
		// The current name is recorded to show later that the rename does not reach the backend
		// while the session is expired.
		String before = device().name;
		// an emptied name cannot be confirmed
		options.findViewById(R.id.ll_device_name).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText("");
		// With the text emptied, the dialog keeps its positive button disabled.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.dismiss();
		// an incomplete registration is told, and no rename asked
		PayConstants.incompleteRegistrationError = true;
		try {
			options.findViewById(R.id.ll_device_name).performClick();
			assertTrue(visibleText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
					.contains(options.getString(R.string.incomplete_registration_error)));
		} finally {
			PayConstants.incompleteRegistrationError = false;
		}
		// an expired session asks the PIN, then the rename goes on
		Backend.state().sessions.clear();
		renameTo(options, "Caixa");
		// A one-element array lets the lambda store the intent it found.
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes intents off the queue one at a time, so intents without a
		// component are skipped until the PIN screen's intent appears.
		waitUntil(() -> (next[0] = shadowOf(options).getNextStartedActivity()) != null && next[0].getComponent() != null);
		Pin pin = Robolectric.buildActivity(Pin.class, next[0]).setup().get();
		// The PIN screen must be started with DO_NOT_GO_TO_DASHBOARD set to true.
		assertTrue(pin.getIntent().getBooleanExtra("DO_NOT_GO_TO_DASHBOARD", false));
		assertEquals(before, device().name);
		// In Java 8 and later, "4321".split("") gives "4", "3", "2", "1" with no leading empty
		// string, so four presses are made.
		for (String digit : "4321".split("")) {
			pin.buttonPress(digit);
		}
		waitUntil(pin::isFinishing);
		// The PIN result goes back to Options, after which the pending rename goes on, as the two
		// waits below show.
		shadowOf(options).receiveResult(pin.getIntent(), shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		waitUntil(() -> "Caixa".equals(device().name));
		waitUntil(() -> "Caixa".equals(((TextView) options.findViewById(R.id.tv_device_name)).getText().toString()));
	}

	@Test
	public void shopBootAndPinChange() throws Exception {
		Options options = options();
		TextView shop = (TextView) options.findViewById(R.id.tv_shop_name);
		// The shop name arrives asynchronously; "Café Central Baixa" is the shop the backend
		// reports first for this merchant.
		waitUntil(() -> "Café Central Baixa".equals(shop.getText().toString()));
		options.findViewById(R.id.ll_shop_name).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Item 1 is the second entry in the shop list, which is "Café Central Porto"; the choice
		// is stored and shown at once, with no wait.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Café Central Porto", SaveVariablesUtils.getShopName(options));
		assertEquals("Café Central Porto", shop.getText().toString());

		// A long click on the feedback row opens BootMode, which follow then builds.
		options.findViewById(R.id.ll_feedback).performLongClick();
		BootMode boot = follow(options);
		((ViewGroup) boot.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(SaveVariablesUtils.getBootValue(options));

		// Confirming the PIN change clears the session, sets the change-PIN flag, resets the boot
		// flag, and sends the app back through Launcher.
		options.findViewById(R.id.ll_pin).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PayConstants.sessionToken);
		assertTrue(SaveVariablesUtils.getChangePinValue(options));
		assertFalse(SaveVariablesUtils.getBootValue(options));
		assertTrue(options.isFinishing());
		assertEquals(Launcher.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Ordering by _id returns rows in insertion order, so moveToFirst gives the oldest request and
	 * moveToLast the newest.
	 */
	private static Cursor lines() {
		return RuntimeEnvironment.getApplication().getContentResolver().query(MyRegisterTable.CONTENT_URI,
				new String[] { "url", "elapsedTimeInMillis" }, null, null, "_id");
	}

	@Test
	public void eachRequestLeavesALine() throws Exception {
		home();
		// Rows are written asynchronously after each request, so the test polls until one exists.
		waitUntil(() -> lines().getCount() > 0);
		Cursor c = lines();
		c.moveToFirst();
		// The logged URL begins with the local backend's address and port.
		assertTrue(c.getString(0).startsWith("https://127.0.0.1:" + Backend.DEFAULT_PORT));
		assertTrue(c.getInt(1) >= 0);
	}

	@Test
	public void failedRequestAndBadLines() throws Exception {
		// With the backend stopped before login, the login request fails.
		Backend.stop();
		launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		Login login = follow(launcher);
		((EditText) login.findViewById(R.id.email)).setText("cafe@example.com");
		((EditText) login.findViewById(R.id.password)).setText("cafe12345");
		login.findViewById(R.id.loginButton).performClick();
		waitUntil(() -> lines().getCount() > 0);
		Cursor c = lines();
		c.moveToLast();
		// The failed request is logged with -2 in elapsedTimeInMillis.
		assertEquals(-2, c.getInt(1));
		int count = c.getCount();
		// a line without its start time, or no JSON at all, is not written
		Intent add = new Intent("receivers.DataBaseAddLineReceiver.ADD_LINE");
		RuntimeEnvironment.getApplication().sendBroadcast(add.putExtra("JSON", "{\"url\":\"x\",\"elapsedTimeInMillis\":5}"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(add).putExtra("JSON", "not json"));
		// Delivers both broadcasts before the rows are counted again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, lines().getCount());
		ContentValues values = new ContentValues();
		values.put("startTimeInMillis", 5L);
		// A row given only startTimeInMillis is accepted, and insert returns its URI.
		assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().insert(MyRegisterTable.CONTENT_ID_URI_BASE, values));
		// the start time is unique
		assertNull(RuntimeEnvironment.getApplication().getContentResolver().insert(MyRegisterTable.CONTENT_ID_URI_BASE, values));
	}

	@Test
	public void screenOffEndsTheSession() throws Exception {
		// After login a session exists; the screen-off broadcast must clear it.
		ActivityController<Home> home = home();
		assertNotNull(PayConstants.sessionToken);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PayConstants.sessionToken);
		// Unlike the background timeout below, screen off does not mark the app as coming from the
		// background.
		assertFalse(PayApp.INSTANCE.isComingFromBackground());
		// Home is brought back without resume; when it starts again it opens Pin with FINISH set
		// to true.
		home.pause().stop().restart().start();
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(Pin.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("FINISH", false));
		// a terminal goes back to its home screen instead, and keeps its session
		SaveVariablesUtils.storeModeValue(home.get(), Modes.USER_MERCHANT_TPA_MODE);
		PayConstants.sessionToken = "tpa";
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tpa", PayConstants.sessionToken);
		// The intent for HomeTpa is read from the application's shadow, because that is where the
		// start is recorded.
		assertEquals(HomeTpa.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backgroundEndsTheSessionAfterADelay() throws Exception {
		ActivityController<Home> home = home();
		String token = PayConstants.sessionToken;
		// a short trip out keeps the session
		home.pause().stop();
		// Two seconds in background and then a return: after five more idle seconds the token is
		// unchanged, so the return stopped the countdown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		home.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(token, PayConstants.sessionToken);
		// three seconds in background end it
		home.pause().stop();
		// Three seconds in background are enough for the session to be cleared and the app to be
		// marked as coming from the background.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(PayConstants.sessionToken);
		assertTrue(PayApp.INSTANCE.isComingFromBackground());
		// a terminal keeps it
		SaveVariablesUtils.storeModeValue(home.get(), Modes.USER_MERCHANT_TPA_MODE);
		home.restart().start().resume();
		// The token is restored by hand after the step above cleared it, so the terminal check
		// starts with a live session.
		PayConstants.sessionToken = token;
		home.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(token, PayConstants.sessionToken);
	}
}
