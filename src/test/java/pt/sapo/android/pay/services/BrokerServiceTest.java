/*
 * Tests BrokerService, which the transfer QR and NFC payment screens start. Each test publishes on
 * one of the backend's broker queues and checks what reaches the app: "BROKER" local broadcasts
 * for the transfer screen, and a switch to BuyStep2 for the NFC screen. The tests rebuild the
 * queue names from the same parts the app uses. When the broker cannot be reached, the service
 * sends an error broadcast instead.
 */
package pt.sapo.android.pay.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import backend.Backend;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.BuyNfc;
import pt.sapo.android.pay.ui.BuyStep2;
import pt.sapo.android.pay.ui.TransfQrCode;
import pt.sapo.android.paysdk.constants.PayConstants;

public class BrokerServiceTest extends AppTest {

	/**
	 * Collects every "BROKER" local broadcast; JUnit makes a new test instance per test, so each
	 * test starts with an empty list.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	/** Opens the transfer QR screen and starts BrokerService with the intent the screen sent. */
	private ServiceController<BrokerService> openTransferScreen(ActivityController<TransfQrCode> screen) {
		Context app = RuntimeEnvironment.getApplication();
		// The receiver is registered before the screen is set up, so nothing sent right after the
		// service starts is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter("BROKER"));
		// Robolectric records a started service without running it, so the screen's intent is
		// taken and the service is built and started by hand, with flags 0 and start id 1.
		Intent start = shadowOf(screen.setup().get()).getNextStartedService();
		return Robolectric.buildService(BrokerService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void transferQueueEventReachesTheScreen() {
		ActivityController<TransfQrCode> screen = Robolectric.buildActivity(TransfQrCode.class, new Intent().putExtra("amount", 500));
		ServiceController<BrokerService> service = openTransferScreen(screen);
		// The token that names the transfer queue is read from the intent the screen sent.
		String token = service.getIntent().getStringExtra("TOKEN");
		assertTrue(token.length() > 0);

		// The queue name is the broker app name string, then APP_NAME_SUFIX_TRANSF, then the
		// token, all lower-cased.
		String queue = (RuntimeEnvironment.getApplication().getString(R.string.broker_app_name) + BrokerService.APP_NAME_SUFIX_TRANSF + token).toLowerCase();
		Backend.publish(queue, "{\"event\":\"COMPLETED\"}");
		// Delivery happens off the main thread, so the test polls until the receiver has
		// something.
		waitUntil(() -> !received.isEmpty());
		assertEquals("{\"event\":\"COMPLETED\"}", received.get(0).getStringExtra("JSON"));

		// Leaving the screen cancels the service.
		screen.destroy();
		// Destroying the screen starts the service again with CANCEL set; feeding it that intent
		// as start id 2 makes the service stop itself.
		Intent cancel = shadowOf(screen.get()).getNextStartedService();
		assertTrue(cancel.getBooleanExtra("CANCEL", false));
		service.withIntent(cancel).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** The NFC payment screen waits on the app name plus the SHA-1 of the session key, in lower case. */
	@Test
	public void paymentConfirmEventOpensConfirmation() throws Exception {
		// The app's session fields are reset first, so the queue name is built from the key set on
		// the next line.
		PayApp.INSTANCE.clearSessionTokenVariables();
		PayConstants.sessionToken = "Session-Key-1";
		BuyNfc screen = Robolectric.buildActivity(BuyNfc.class).setup().get();
		Robolectric.buildService(BrokerService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);

		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("Session-Key-1".getBytes("UTF-8"));
		// BigInteger(1, ...) reads the digest as a positive number, and %040x writes its 160 bits
		// as 40 lower-case hex digits with leading zeros kept.
		Backend.publish("pay" + String.format("%040x", new BigInteger(1, sha1)), "{\"event\":\"CONFIRM\",\"data\":{\"id\":\"c1\"}}");
		waitUntil(() -> screen.isFinishing());
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(BuyStep2.class.getName(), next.getComponent().getClassName());
		// The confirm event makes BuyNfc finish and start BuyStep2, with the event's data id in
		// its NFC extra.
		assertTrue(next.getStringExtra("NFC").contains("c1"));
	}

	@Test
	public void unreachableBrokerBroadcastsError() {
		// With the backend stopped before the service starts, connecting to the broker fails.
		Backend.stop();
		openTransferScreen(Robolectric.buildActivity(TransfQrCode.class, new Intent().putExtra("amount", 500)));
		waitUntil(() -> !received.isEmpty());
		assertTrue(received.get(0).getBooleanExtra("ERROR_OBJECT", false));
	}
}
