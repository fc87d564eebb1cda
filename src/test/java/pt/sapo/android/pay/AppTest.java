package pt.sapo.android.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.State;
import pt.sapo.android.paysdk.connectivity.MySslHttpClient;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

/**
 * Base of the app's screen tests: the backend replacement runs where the pay_prefix settings point, and each
 * test starts from a fresh install (the app's static caches of the last test are cleared).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startBackend() throws Exception {
		Backend.start(Backend.DEFAULT_PORT);
	}

	/**
	 * Robolectric starts the next test's application before its @Before, so the caches are cleared here. The SDK's
	 * shared HTTP client goes too: its pooled connections lead to the backend that stops here.
	 */
	@After
	public void stopBackend() throws Exception {
		Backend.stop();
		clear(MySslHttpClient.class, "instanceRef");
		clear(SharedPreferencesManager.class, "settings_");
		clear(SharedPreferencesManager.class, "editor_");
		clear(PayApplication.class, "paymentOnGoing");
		PayConstants.sessionToken = null;
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, field.getType() == boolean.class ? false : null);
	}

	/** Gives the user, in the backend, a verified VISA card ending in 4242. */
	public static void verifiedCard(String email) {
		State.PayCard card = new State.PayCard();
		card.token = "cc1";
		card.last4 = "4242";
		card.brand = "VISA";
		card.name = "Ana Silva";
		card.valdate = "12/39";
		card.status = "VERIFIED";
		Backend.state().user(email).cards.add(card);
	}

	/** Runs the main looper until the condition holds, while the app's background work goes on. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts, as Android would, the screen that the activity started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The texts that the screen shows. */
	public static String visibleText(View view) {
		StringBuilder text = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(visibleText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	/** The text of the QR code that the image shows. */
	public static String qrText(ImageView image) throws Exception {
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
	}
}
