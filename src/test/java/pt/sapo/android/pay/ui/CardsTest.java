package pt.sapo.android.pay.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import backend.Backend;
import backend.State.PayCard;
import pt.sapo.android.pay.AppTest;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.topLevel.Cards;
import pt.sapo.android.pay.ui.topLevel.MoneyTest;
import pt.sapo.android.pay.ui.webview.AddCardWebViewActivity;

/** Cards list and delete, add a card with 3-D Secure, validate a card by code. */
public class CardsTest extends AppTest {

	/**
	 * Reads the backend's card list directly; it throws IndexOutOfBoundsException if the list has
	 * fewer than i + 1 cards.
	 */
	private static PayCard card(int i) {
		return Backend.state().user("ana@example.com").cards.get(i);
	}

	/** Types a card into CardAdd (opened from the Cards menu) and taps add. */
	private static CardAdd addCard(Cards cards, String number, String name) throws Exception {
		// The add action in Cards' menu starts CardAdd, which follow builds.
		shadowOf(cards).clickMenuItem(R.id.action_add);
		CardAdd add = follow(cards);
		((EditText) add.findViewById(R.id.card_number)).setText(number);
		((Spinner) add.findViewById(R.id.year)).setSelection(2);
		((EditText) add.findViewById(R.id.cvv)).setText("123");
		((EditText) add.findViewById(R.id.name)).setText(name);
		// The add handler is called directly, with null as the view, instead of through a button
		// click.
		add.onAddClick(null);
		return add;
	}

	/** The row of the card list at this position, bound as the list binds it. */
	private static RecyclerView.ViewHolder row(Cards cards, int position) {
		RecyclerView list = (RecyclerView) cards.findViewById(R.id.recycler_view);
		// Waits for the list to load, then builds a new holder with view type 0 and binds it at
		// this position; the holder is not attached to the list, and its views get what the
		// adapter's binding sets.
		waitUntil(() -> list.getAdapter().getItemCount() > position);
		RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
		list.getAdapter().bindViewHolder(h, position);
		return h;
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns an empty string while no dialog has been shown, so the contains checks in the
		// waits stay false instead of throwing.
		return d == null ? "" : visibleText(d.getWindow().getDecorView());
	}

	@Test
	public void addVisaThrough3dSecure() throws Exception {
		MoneyTest.signIn();
		Cards cards = Robolectric.buildActivity(Cards.class).setup().get();
		CardAdd add = addCard(cards, "4111 1111 1111 1111", "Ana Silva");
		Intent[] started = new Intent[1];
		waitUntil(() -> { // the page, past the earlier screens and permission requests
			// Each call takes the next startActivityForResult intent off the queue, so earlier
			// screens and permission requests are dropped until the web activity's intent comes.
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(add).getNextStartedActivityForResult();
			started[0] = next == null ? null : next.intent;
			return started[0] != null && started[0].getComponent() != null
					&& started[0].getComponent().getClassName().equals(AddCardWebViewActivity.class.getName());
		});
		Intent web = started[0];
		AddCardWebViewActivity page = Robolectric.buildActivity(AddCardWebViewActivity.class, web).setup().get();
		WebView view = (WebView) page.findViewById(R.id.webView);
		String url = ((ShadowWebView) shadowOf(view)).getLastLoadedUrl();
		// The last path segment of the loaded URL is the id of the backend's pending operation.
		String id = url.substring(url.lastIndexOf('/') + 1);
		// The confirm link is read before settle; settle marks the operation done in the backend.
		String confirm = Backend.state().pending.get(id).confirmUrl;
		Backend.settle(id); // the user confirms on the bank's page, which then goes to the confirm link
		// A request for the confirm link, made as a main-frame redirect, goes through the page's
		// WebViewClient, which finishes the page.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(confirm); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return true; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		});
		assertTrue(page.isFinishing());
		// The page's result is handed to CardAdd by hand, and CardAdd then finishes.
		shadowOf(add).receiveResult(web, Activity.RESULT_OK, shadowOf(page).getResultIntent());
		assertTrue(add.isFinishing());
		assertEquals("VERIFIED", card(0).status);
		// The backend keeps the last four digits of the number typed, 4111 1111 1111 1111, so
		// "1111".
		assertEquals("1111", card(0).last4);
	}

	@Test
	public void listAndDelete() throws Exception {
		MoneyTest.signIn();
		Cards cards = Robolectric.buildActivity(Cards.class).setup().get();
		// The empty list shows "No cards yet." before anything is added.
		waitUntil(() -> visibleText(cards.getWindow().getDecorView()).contains("No cards yet."));
		CardAdd add = addCard(cards, "5555555555554444", "Ana Silva");
		waitUntil(add::isFinishing);
		// A new Cards screen is built so that the list is loaded again, with the added card.
		Cards again = Robolectric.buildActivity(Cards.class).setup().get();
		RecyclerView.ViewHolder h = row(again, 0);
		assertTrue(visibleText(h.itemView).contains("Ana Silva"));
		h.itemView.findViewById(R.id.deleteBtn).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The delete runs in the background after the confirm click, so the test polls the
		// backend.
		waitUntil(() -> Backend.state().user("ana@example.com").cards.isEmpty());
	}

	@Test
	public void validateByCodeWrongThenRight() throws Exception {
		MoneyTest.signIn();
		Cards cards = Robolectric.buildActivity(Cards.class).setup().get();
		CardAdd add = addCard(cards, "5555555555554444", "Ana Silva");
		waitUntil(add::isFinishing);
		Cards again = Robolectric.buildActivity(Cards.class).setup().get();
		// Clicking the card row's text4 view opens CardValidation.
		row(again, 0).itemView.findViewById(R.id.text4).performClick();
		CardValidation v = follow(again);
		EditText code = (EditText) v.findViewById(R.id.tv_code);
		code.setText("x");
		v.findViewById(R.id.validateBtn).performClick();
		// After the wrong code "x", the dialog shows "Tries left: 2".
		waitUntil(() -> dialogText().contains("Tries left: 2"));
		// The right code is read from the backend's copy of the card.
		code.setText(card(0).validationCode);
		v.findViewById(R.id.validateBtn).performClick();
		waitUntil(v::isFinishing);
		assertEquals("VERIFIED", card(0).status);
	}

	@Test
	public void addRefusesBadNumberAndMissingName() throws Exception {
		MoneyTest.signIn();
		Cards cards = Robolectric.buildActivity(Cards.class).setup().get();
		// This number differs from the one accepted two lines below only in its last digit, and
		// the app rejects it with the not-valid message.
		addCard(cards, "4111111111111112", "Ana Silva");
		// The dialog text is passed as the assertion message, so a failure shows what was actually
		// shown.
		assertTrue(dialogText(), dialogText().contains(cards.getString(R.string.top_up_problem_not_valid)));
		addCard(cards, "4111111111111111", "");
		assertTrue(dialogText().contains(cards.getString(R.string.name)));
		// Neither refused try added a card to the backend.
		assertTrue(Backend.state().user("ana@example.com").cards.isEmpty());
	}
}
