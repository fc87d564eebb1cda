/*
 * Hosts an AccountsFragment in the content frame and passes the account work to it: the list's
 * item clicks and the delete menu action are both forwarded to the fragment. The add action opens
 * AccountAdd for a result with request code 30. When that activity returns, the result code is
 * only written to the log. The fragment is created in onCreate, so the forwarding methods depend
 * on onCreate having run first.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.AccountAdd;
import pt.sapo.android.pay.ui.adapter.PayArrayAdapterInterface;
import pt.sapo.android.pay.ui.fragment.AccountsFragment;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;

@SuppressLint("NewApi")
public class Accounts extends TopLevelActivity implements PayArrayAdapterInterface {

	private static final String TAG = Accounts.class.getSimpleName();

	private AccountsFragment accountFragment;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cards, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.action_add:

			// The 30 passed here comes back as requestCode in onActivityResult.
			startActivityForResult(new Intent(this, AccountAdd.class), 30);
			handled = true;
			
			break;
			
		case R.id.action_delete:

			deleteAllAccounts();

			handled = true;
			break;
			
		}
		// Items the switch does not match go to TopLevelActivity, so its own menu items keep
		// working.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accountFragment = new AccountsFragment();

		// replace removes any fragment already in content_frame before adding this one.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, accountFragment).commit();
	}

	// called when the AccountAdd activity returns
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);


		// Only RESULT_OK is told apart, and the returned Intent is never read.
		if (resultCode == RESULT_OK) {
			Log.v(TAG, "onActivityResult: OK");


		}

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Adapter clicks arrive through PayArrayAdapterInterface and reach the fragment with their
		// arguments unchanged.
		accountFragment.onItemClick(parent, view, position, id);
	}


	private void deleteAllAccounts() {
		Log.d(TAG, "deleteAllAccounts on activity");
		accountFragment.deleteAllAccounts();		
	}

}
