/*
 * Lists the user's wallets, lets them pick one, stores that choice and then sends them back
 * through PIN entry. onStart fetches the list in the background when a session token exists, and
 * getWallets turns each kind of failure into its own dialog. An expired session opens Pin with
 * request code 1, and an OK result from it fetches the list again. onContinue(View) stores the
 * checked wallet and calls getBalance, whose finally block always calls onContinue(), which clears
 * the session token, opens Pin and finishes with LOGIN_OK_WITH_PIN. The toolbar SearchView filters
 * the adapter as the user types.
 */
package pt.sapo.android.pay.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.PayConstants;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.adapter.MultiWalletAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.BalanceObject;
import pt.sapo.android.paysdk.jsonobjects.WalletsObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class MultiWallets extends PayActivity implements SearchView.OnQueryTextListener {
	private static String TAG = MultiWallets.class.getSimpleName();
	private ListView lv;
	private Button btn;
	private MultiWalletAdapter multiWalletAdapter;
	/**
	 * Replaced on each getWallets call; the adapter is rebuilt from it each time.
	 */
	private List<WalletsObject.WalletElementObject> wallets;
	private View tv_search;
	private SearchView searchView;
	private MenuItem menuSearch;
	private MenuItem searchMenu;
	private ProgressBar toolbarSpinner;
	private EditText editsearch;
	private InputMethodManager imm;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_multi_wallets, menu);

		// searchMenu is only set once the menu has been created; onContinue(View) and
		// onQueryTextSubmit both read it.
		searchMenu = menu.findItem(R.id.menu_search);
		searchView = (SearchView) searchMenu.getActionView();
		searchView.setOnQueryTextListener(this);
		searchView.setIconifiedByDefault(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			// The toolbar home item acts as the back button.
			case android.R.id.home:
				onBackPressed();
				consumed = true;
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
		// Only OK results are handled, so a cancelled PIN entry leaves the list as it was.
		if (resultCode == RESULT_OK) {
			Log.v(TAG, "onActivityResult: OK");
			switch (requestCode) {
				// Request code 1 is the Pin screen that getWallets opens on a
				// SessionTokenException; after a successful PIN the wallets are fetched again.
				case 1:
					Log.v(TAG, "onActivityResult: wallets");
					getWallets();
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_wallet);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	  	// The spinner is taken as the toolbar's first child, so the layout must keep a ProgressBar
	  	// in that position or this cast fails.
	  	toolbarSpinner = (ProgressBar)toolbar.getChildAt(0);

		
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setIcon(R.drawable.ab_home);

		btn = (Button) findViewById(android.R.id.button1);
		lv = (ListView) findViewById(android.R.id.list);
		tv_search = findViewById(R.id.top_text_list);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		tv_search.setVisibility(View.GONE);

		// Checking any row enables the continue button; the row itself is read later through
		// getCheckedItemPosition.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int location, final long id) {
				btn.setEnabled(true);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With no session token nothing is fetched, and the list stays empty.
		if (!PayApp.INSTANCE.isEmptySessionToken()) {
			getWallets();
		}
	}

	/**
	 * Unchecks every row and disables the button, returning the screen to a state where no wallet
	 * can be confirmed.
	 */
	private void disableAllItemsOnList() {
		for (int x = 0; x < lv.getCount(); x++) {
			lv.setItemChecked(x, false);
		}
		btn.setEnabled(false);
	}

	// Runs in the background; the view updates below are posted to the UI thread by the aspects.
	@Background
	private void getWallets() {
		try {
			// The catches below go from specific to general; InterruptedIOException is an
			// IOException, so its catch has to come before the IOException one.
			wallets = PTPay.getListOfWallets(this);
			Log.v(TAG, "getWallets: valid: " + wallets.size());

			// Single choice mode gives getCheckedItemPosition at most one row to return.
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			multiWalletAdapter = new MultiWalletAdapter(this, R.layout.simple_list_item_single_choice_wallets, wallets);
			lv.setAdapter(multiWalletAdapter);

			if (wallets != null && wallets.size() > 0) {
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			}

			// Restores the previously stored wallet: for example, if "Main" was saved, its row is
			// found by name, checked, and the button is enabled.
			final String name = SaveVariablesUtils.getWalletName(this);
			if (TextUtils.isEmpty(name)) {
				btn.setEnabled(false);
			} else {
				btn.setEnabled(true);
				lv.setItemChecked(multiWalletAdapter.getPositonForName(name), true);
			}
		} catch (InterruptedIOException e) {
			Log.w(TAG, "getWallets: not valid: reason: timeout");
			error(getString(R.string.error_timeout));
		} catch (SessionTokenException e) {
			Log.v(TAG, "getWallets: not valid: reason: pin");
			// The request code 1 here matches the case in onActivityResult.
			startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
		} catch (BusErrorException e) {
			Log.w(TAG, "getWallets: not valid: reason: token");
			busErrorDialog();
		} catch (PayException e) {
			Log.w(TAG, "getWallets: is not valid: reason: default");
			GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
		} catch (IOException e) {
			Log.e(TAG, "getWallets: IOException ", e);
			// An IOException while the device is still connected is only logged, and no dialog is
			// shown.
			if (!NetworkUtilities.checkNetworkConnection(this)) {
				errorNoConnection();
			}
		} catch (Exception e) {
			Log.e(TAG, "getWallets: Exception: trying to get the wallets", e);
			// Any other failure shows a dialog whose OK button ends the activity.
			errorAndFinish(getString(R.string.error_19999));
		}
	}

	@Background
	private void getBalance() {
		Log.d(TAG, "getBalance");
		try {
			BalanceObject.BalanceElementObject balance = PTPay.getBalance(this);
			// A failed balance call is only logged, and the last stored balance stays as it was.
			PayApp.INSTANCE.setBalanceValueLast(balance.getBalance());
			Log.v(TAG, "getBalance: balance is valid");
		} catch (Exception e) {
			Log.e(TAG, "getBalance: Exception: trying to get the balance", e);
		} finally {
			// The finally block makes the flow move on to onContinue() whether or not the balance
			// was fetched.
			onContinue();
		}

	}

	@RunOnUiThread
	private void error(final String string) {
		final MarshmallowAlertDialogBuilder builder = new MarshmallowAlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_problem_title);
		builder.setMessage(string).setPositiveButton(R.string.dialog_ok, null);
		builder.create().show();
	}

	@RunOnUiThread
	private void errorAndFinish(final String string) {
		final MarshmallowAlertDialogBuilder builder = new MarshmallowAlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_problem_title);
		builder.setMessage(string).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				// The activity finishes with LOGIN_OK_WITH_PIN even after an error.
				setResult(PayConstants.Activity.LOGIN_OK_WITH_PIN, getIntent());
				finish();
			}
		});
		builder.create().show();
	}

	@RunOnUiThread
	private void busErrorDialog() {
		PayUtilsDialog.busErrorDialog(MultiWallets.this).show();
	}

	@RunOnUiThread
	private void errorNoConnection() {
		MarshmallowAlertDialogBuilder builder = new MarshmallowAlertDialogBuilder(this);
		builder.setTitle(R.string.dialog_problem_title);
		builder.setMessage(R.string.no_connection_2)
				.setPositiveButton(R.string.dialog_ok, null);
		builder.create().show();
	}

	public void onContinue(final View v) {
		try {
			Log.v(TAG, "onContinue: wallets");
			// With nothing checked, getCheckedItemPosition returns ListView.INVALID_POSITION (-1).
			// If the lookup throws, the catch logs it and nothing is stored, but getBalance still
			// runs below.
			String walletName = multiWalletAdapter.getItem(lv.getCheckedItemPosition()).getName();
			String walletId = multiWalletAdapter.getItem(lv.getCheckedItemPosition()).getPublic_id();
			SaveVariablesUtils.storeWalletIdAndName(this, walletId, walletName);

			// Resets the stored shop to id -1 and an empty name whenever a wallet is chosen.
			SaveVariablesUtils.storeShopIdAndName(this, -1,"");

			Log.v(TAG, "onContinue: wallet: " + walletId + "  " + walletName);

			// Collapses the search field if it is open before the screen moves on.
			if (searchMenu.isActionViewExpanded()) {
				searchMenu.collapseActionView();
			}
		} catch (Exception e) {
			Log.e(TAG, "onContinue: problem ", e);
		}
		// Runs in the background, and its finally step calls onContinue().
		getBalance();
	}

	/**
	 * Clearing the session token before opening Pin means the user must enter the PIN again under
	 * the newly chosen wallet.
	 */
	public void onContinue() {
		Log.v(TAG, "onContinue: " + lv.getCheckedItemPosition());
		try {
			PayApp.INSTANCE.clearSessionToken();
			startActivity(new Intent(this, Pin.class).putExtra("FINISH", true));
			setResult(PayConstants.Activity.LOGIN_OK_WITH_PIN, getIntent());
			finish();
		} catch (Exception e) {
			Log.e(TAG, "onContinue: problem ", e);
			errorAndFinish(getString(R.string.error_19999));
		}
	}
	
	/**
	 * Shows the toolbar spinner found in onCreate.
	 */
	public void startProgress(){
		toolbarSpinner.setVisibility(View.VISIBLE);
	}
	
	public void stopProgress(){
		toolbarSpinner.setVisibility(View.GONE);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Android's Filter works asynchronously, so the list updates after this call returns.
		multiWalletAdapter.getFilter().filter(query.toString());

		try {
			// A failure while collapsing the search view is printed and does not stop the keyboard
			// from being hidden.
			searchMenu.collapseActionView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The keyboard is hidden through whichever view has focus; with no focused view there is
		// nothing to hide.
		final View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filters on every keystroke; returning true tells the SearchView the change has been
		// handled.
		multiWalletAdapter.getFilter().filter(newText.toString());
		return true;
	}
}
