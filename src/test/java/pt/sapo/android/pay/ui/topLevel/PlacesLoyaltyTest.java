/*
 * Tests the map of shops (the nearby list, search, the map's markers and the shop detail) and the
 * loyalty program screens (the three tabs, card detail variants, the large barcode, and joining,
 * editing and leaving a card). login goes through the Launcher, Login and Pin screens, unlike
 * MoneyTest.signIn. Cards the user already holds are put straight into the backend with card(),
 * while joining goes through the screens. RecyclerViews are measured and laid out by hand so their
 * rows exist before they are read or tapped.
 */
package pt.sapo.android.pay.ui.topLevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;
import backend.State;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.PoiDetail;
import pt.sapo.android.pay.ui.PunchCardDetail;
import pt.sapo.android.pay.ui.PunchCardDetailDark;
import pt.sapo.android.pay.ui.PunchCardDetailLarge;
import pt.sapo.android.pay.ui.PunchCardDetailWhite;
import pt.sapo.android.pay.ui.PunchCardEdit;
import pt.sapo.android.pay.ui.PunchCardSubscribe;
import pt.sapo.android.pay.ui.PunchCardSubscribeAndEdit;
import pt.sapo.android.pay.ui.fragment.LoyaltyProgramAllFragment;
import pt.sapo.android.pay.ui.fragment.LoyaltyProgramFavouriteFragment;
import pt.sapo.android.pay.ui.fragment.LoyaltyProgramMyCardsFragment;
import pt.sapo.android.pay.ui.register.Pin;

/** Map of shops, loyalty programs, card detail, join/edit/leave a card. */
public class PlacesLoyaltyTest extends AppTest {

	/** Logs ana in through Login, then opens the session with her PIN. */
	private static void login() throws Exception {
		Backend.state().user("ana@example.com").newDevicesVerified = true;
		// follow builds the screen Launcher started, which is the login screen with its email and
		// password fields.
		Activity login = follow(Robolectric.buildActivity(Launcher.class).setup().get());
		((EditText) login.findViewById(R.id.email)).setText("ana@example.com");
		((EditText) login.findViewById(R.id.password)).setText("ana12345");
		login.findViewById(R.id.loginButton).performClick();
		waitUntil(login::isFinishing);
		// Pin is started with the FINISH extra set to true; the test waits for it to finish after
		// the four digits.
		Pin pin = Robolectric.buildActivity(Pin.class, new Intent().putExtra("FINISH", true)).setup().get();
		for (char c : "1234".toCharArray()) {
			pin.buttonPress(String.valueOf(c));
		}
		waitUntil(pin::isFinishing);
	}

	/**
	 * A RecyclerView only creates rows once measured and laid out, so it is given 480 by up to
	 * 2000 pixels before its text is read.
	 */
	private static String listText(View root, int id) {
		RecyclerView list = (RecyclerView) root.findViewById(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 2000);
		return visibleText(list);
	}

	/** Starts the screen last started through the application context (as the map list does). */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T startedFromApp() throws Exception {
		// The intent is taken from the application's shadow, not an activity's, because the screen
		// was started through the application context; the class comes from the intent's component
		// name.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
	}

	@Test
	public void mapListsNearShopsSearchesAndOpensDetail() throws Exception {
		login();
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		View root = map.getWindow().getDecorView();
		waitUntil(() -> listText(root, R.id.recycler_view).contains("Café Central Porto"));
		String near = listText(root, R.id.recycler_view);
		// The Baixa shop must come before the Porto one in the nearby list.
		assertTrue(near, near.indexOf("Café Central Baixa") < near.indexOf("Café Central Porto"));

		// Typing "po" switches to the search list and hides the map fragment, as asserted below.
		map.searchView.setQuery("po", false);
		waitUntil(() -> listText(root, R.id.search_recycler_view).contains("Café Central Porto"));
		assertEquals(View.GONE, root.findViewById(R.id.map_fragment).getVisibility());
		RecyclerView results = (RecyclerView) root.findViewById(R.id.search_recycler_view);
		// Counts the adapter's change notifications; each query below waits for a new one, so
		// every query gets its answer before the next is typed.
		int[] answers = {0};
		results.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				answers[0]++;
			}
		});
		for (String typed : new String[] {"por", "port", "porto"}) {
			int answered = answers[0];
			map.searchView.setQuery(typed, false);
			waitUntil(() -> answers[0] > answered);
		}
		// After three answers the list holds one result, so each answer replaced the last rather
		// than adding to it.
		assertEquals("each answer replaces the last", 1, results.getAdapter().getItemCount());
		assertTrue(results.isShown());
		results.getChildAt(0).performClick();

		PoiDetail detail = startedFromApp();
		String text = visibleText(detail.getWindow().getDecorView());
		assertTrue(text, text.contains("Rua de Santa Catarina 20") && text.contains("221234567") && text.contains("Mon-Sun 8:00-22:00"));
	}
	@Test
	public void mapInViewLoadsShopsOfTheVisibleRegionAndMarkerOpensDetail() throws Exception {
		login();
		Map map = Robolectric.buildActivity(Map.class).setup().get();
		View root = map.getWindow().getDecorView();
		waitUntil(() -> listText(root, R.id.recycler_view).contains("Café Central Porto"));
		Map.MyMapFragment fragment = (Map.MyMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// A touch down at (5, 5) on the overlay puts the map into full mode.
		root.findViewById(R.id.map_overlay).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(fragment.mapIsInFullMode);
		fragment.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.147, -8.606), 14));
		// 1.3 seconds of main-looper time let work posted with a delay after the camera move run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		// Exactly one marker, at the latitude the camera was moved to, shows the visible region's
		// shops were loaded.
		waitUntil(() -> fragment.googleMap.getMarkers().size() == 1 && fragment.googleMap.getMarkers().get(0).getPosition().latitude == 41.147);
		Marker porto = fragment.googleMap.getMarkers().get(0);
		// A marker click fills the details area with that shop; tapping the area opens its detail.
		fragment.googleMap.performMarkerClick(porto);
		assertTrue(visibleText(root.findViewById(R.id.poi_details_area)).contains("Café Central Porto"));
		root.findViewById(R.id.poi_details_area).performClick();
		PoiDetail detail = startedFromApp();
		assertTrue(visibleText(detail.getWindow().getDecorView()).contains("Rua de Santa Catarina 20"));
	}

	// ------------------------------------------------------------------------------ loyalty

	private static State.Program program(String type) {
		// First program of this type; get throws NoSuchElementException when there is none.
		return Backend.state().programs.values().stream().filter(p -> p.type.equals(type)).findFirst().get();
	}

	/** A card of ana's in the backend, as if she had joined earlier. */
	private static State.Card card(String type, int punches) {
		// The id is 9000 plus the punch count, so two cards with the same count share an id and
		// the second replaces the first in loyaltyCards.
		State.Card c = new State.Card();
		c.id = 9000 + punches;
		c.program = program(type);
		c.owner = Backend.state().user("ana@example.com");
		c.punches = punches;
		Backend.state().loyaltyCards.put(String.valueOf(c.id), c);
		return c;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T tab(LoyaltyProgram screen, int index, Class<T> type) {
		((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(index, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (T) f;
			}
		}
		throw new AssertionError(type);
	}

	private static RecyclerView grid(Fragment f) {
		return (RecyclerView) f.getView().findViewById(R.id.my_recycler_view);
	}

	private static int count(Fragment f) {
		return grid(f).getAdapter().getItemCount();
	}

	/** Taps the card at the position and starts, as Android would, the screen it opened. */
	private static <T extends Activity> T tapCard(LoyaltyProgram screen, Fragment f, int position) throws Exception {
		// Measured and laid out first; otherwise findViewHolderForAdapterPosition finds no holder
		// and the click throws.
		RecyclerView grid = grid(f);
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		grid.layout(0, 0, 480, 2000);
		grid.findViewHolderForAdapterPosition(position).itemView.performClick();
		return follow(screen);
	}

	/** Where the program shows in the "all" tab: the backend lists programs in their order. */
	private static int position(String type) {
		// Index of the program among the backend's programs in their iteration order.
		return new java.util.ArrayList<>(Backend.state().programs.values()).indexOf(program(type));
	}

	/** Logged in, the join screen of the program of this type, tapped in the "all" tab. */
	private static PunchCardSubscribe joinScreen(String type) throws Exception {
		login();
		LoyaltyProgram screen = Robolectric.buildActivity(LoyaltyProgram.class).setup().get();
		// Tab 2 is the all-programs tab; the wait for two entries makes sure the list is loaded
		// before a card is tapped.
		LoyaltyProgramAllFragment all = tab(screen, 2, LoyaltyProgramAllFragment.class);
		waitUntil(() -> count(all) == 2);
		return tapCard(screen, all, position(type));
	}

	/**
	 * Reads a private EditText field of PunchCardSubscribeAndEdit by reflection; it is null until
	 * the form is built, and reflection failures are rethrown unchecked.
	 */
	private static EditText input(PunchCardSubscribeAndEdit screen, String name) {
		try {
			Field f = PunchCardSubscribeAndEdit.class.getDeclaredField(name);
			f.setAccessible(true);
			return (EditText) f.get(screen);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Taps the positive button of the latest alert dialog.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void loyaltyTabsListProgramsMyCardsAndFavourites() throws Exception {
		// Created before login so the my-cards tab finds it on its first load.
		State.Card mine = card("PUNCH", 3);
		login();
		LoyaltyProgram screen = Robolectric.buildActivity(LoyaltyProgram.class).setup().get();
		LoyaltyProgramAllFragment all = tab(screen, 2, LoyaltyProgramAllFragment.class);
		waitUntil(() -> count(all) == 2);
		LoyaltyProgramMyCardsFragment my = tab(screen, 1, LoyaltyProgramMyCardsFragment.class);
		waitUntil(() -> count(my) == 1);
		LoyaltyProgramFavouriteFragment fav = tab(screen, 0, LoyaltyProgramFavouriteFragment.class);
		// The favourites tab shows its empty view and no rows.
		waitUntil(() -> fav.getView().findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(0, count(fav));

		// The tab's fragment is fetched again so the my-cards page is selected before its card is
		// tapped.
		PunchCardDetail detail = tapCard(screen, tab(screen, 1, LoyaltyProgramMyCardsFragment.class), 0);
		assertTrue(detail instanceof PunchCardDetailDark);
		// The favourite action marks the card favourite in the backend.
		assertTrue(shadowOf(detail).clickMenuItem(R.id.action_fav_not));
		waitUntil(() -> mine.favorite);
		detail.onBackPressed();
		// The detail's result goes back to the program screen, after which the favourites tab
		// lists the card.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		waitUntil(() -> count(fav) == 1);
	}

	@Test
	public void cardDetailShowsStampsInItsColourVariantAndLargeBarcode() throws Exception {
		// The PUNCH card's program colour is set to white before login; the SIMPLE card gets a
		// barcode number.
		card("PUNCH", 3).program.color = "#FFFFFF";
		State.Card simple = card("SIMPLE", 0);
		simple.barcodeNumber = "5601234567890";
		login();
		LoyaltyProgram screen = Robolectric.buildActivity(LoyaltyProgram.class).setup().get();
		LoyaltyProgramMyCardsFragment my = tab(screen, 1, LoyaltyProgramMyCardsFragment.class);
		waitUntil(() -> count(my) == 2);

		// Row 1 is the PUNCH card, shown in the white variant; its text holds 3, the card's
		// punches, and 10, each ending a line.
		PunchCardDetail white = tapCard(screen, my, 1);
		assertTrue(white instanceof PunchCardDetailWhite);
		String text = visibleText(white.getWindow().getDecorView());
		assertTrue(text, text.contains("3\n") && text.contains("10\n"));

		// Row 0 is the SIMPLE card, shown in the dark variant, whose barcode number view appears
		// once loaded.
		PunchCardDetail dark = tapCard(screen, my, 0);
		assertTrue(dark instanceof PunchCardDetailDark);
		waitUntil(() -> dark.findViewById(R.id.tv_barcode_num) != null);
		View barcode = dark.findViewById(R.id.tv_barcode_num);
		assertEquals("5601234567890", ((android.widget.TextView) barcode).getText().toString());
		((View) barcode.getParent()).performClick();
		PunchCardDetailLarge large = follow(dark);
		assertTrue(((ImageView) large.findViewById(android.R.id.icon1)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void joinPunchCardThenLeaveIt() throws Exception {
		PunchCardSubscribe join = joinScreen("PUNCH");
		waitUntil(() -> visibleText(join.getWindow().getDecorView()).contains("One free coffee"));
		join.onSubscribeClick(null);
		waitUntil(join::isFinishing);
		// The backend held no card before, so the only card is the new one.
		State.Card made = Backend.state().loyaltyCards.values().iterator().next();
		assertEquals(program("PUNCH"), made.program);

		PunchCardDetail detail = follow(join);
		waitUntil(() -> visibleText(detail.getWindow().getDecorView()).contains("Café Central 10+1"));
		// The card menu opens a chooser; item 1 then the confirmation removes the card and closes
		// the detail.
		assertTrue(shadowOf(detail).clickMenuItem(R.id.action_pc));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		confirm();
		waitUntil(detail::isFinishing);
		assertTrue(Backend.state().loyaltyCards.isEmpty());
	}

	@Test
	public void joinSimpleCardThenEditIt() throws Exception {
		PunchCardSubscribe join = joinScreen("SIMPLE");
		// Waits for the form to be built, which sets the reflected barcode field.
		waitUntil(() -> input(join, "et_barcode_number") != null);
		input(join, "et_card_num").setText("C-77");
		// Subscribing with a card number but no barcode number sends nothing.
		join.onSubscribeClick(null);
		assertTrue("no barcode number: nothing is sent", Backend.state().loyaltyCards.isEmpty());
		input(join, "et_barcode_number").setText("5601234567890");
		join.onSubscribeClick(null);
		waitUntil(join::isFinishing);
		State.Card made = Backend.state().loyaltyCards.values().iterator().next();
		assertEquals("5601234567890", made.barcodeNumber);

		PunchCardDetail detail = follow(join);
		waitUntil(() -> visibleText(detail.getWindow().getDecorView()).contains("C-77"));
		assertTrue(shadowOf(detail).clickMenuItem(R.id.action_pc));
		// Item 2 of the chooser opens the edit screen, which is filled from the card.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		PunchCardEdit edit = follow(detail);
		waitUntil(() -> "5601234567890".equals(input(edit, "et_barcode_number").getText().toString()));
		String form = visibleText(edit.getWindow().getDecorView());
		// The words appear only once in the form, so one barcode box is shown.
		assertEquals("one barcode box", form.indexOf("barcode number"), form.lastIndexOf("barcode number"));
		// An empty barcode number shows a dialog and leaves the stored card unchanged.
		input(edit, "et_barcode_number").setText("");
		edit.onEditClick(null);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("no barcode number: nothing is sent", "5601234567890", made.barcodeNumber);
		input(edit, "et_barcode_number").setText("5601234567891");
		input(edit, "et_card_num").setText("C-78");
		edit.onEditClick(null);
		waitUntil(edit::isFinishing);
		// Both new values must reach the backend card.
		assertEquals("C-78 5601234567891", made.cardNumber + " " + made.barcodeNumber);
	}

	@Test
	public void joinWithExpiredSessionAsksPinThenJoins() throws Exception {
		PunchCardSubscribe join = joinScreen("PUNCH");
		waitUntil(() -> visibleText(join.getWindow().getDecorView()).contains("One free coffee"));
		// Clearing the backend sessions expires the session; the loop drains earlier recorded
		// requests so the next one is the PIN request.
		Backend.state().sessions.clear();
		while (shadowOf(join).getNextStartedActivityForResult() != null) {
			// only the PIN request that follows counts
		}
		join.onSubscribeClick(null);
		// Subscribing with no session starts Pin for a result instead of joining.
		waitUntil(() -> shadowOf(join).peekNextStartedActivityForResult() != null);
		Intent ask = shadowOf(join).getNextStartedActivityForResult().intent;
		Pin pin = Robolectric.buildActivity(Pin.class, ask).setup().get();
		for (char c : "1234".toCharArray()) {
			pin.buttonPress(String.valueOf(c));
		}
		waitUntil(pin::isFinishing);
		// No card yet: joining happens only once the PIN result is handed back below.
		assertTrue(Backend.state().loyaltyCards.isEmpty());
		shadowOf(join).receiveResult(ask, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		waitUntil(join::isFinishing);
		assertEquals(program("PUNCH"), Backend.state().loyaltyCards.values().iterator().next().program);
	}
}
