/*
 * Shows a set of bank accounts one page at a time in a swipeable pager. The activity turns the
 * "JSON" intent extra into an account array and opens it at the index in the "id" extra. The
 * adapter turns each account back into JSON and puts it in the arguments of a new page fragment.
 * That fragment parses the JSON again and fills four text fields, so each page carries its own
 * data in a Bundle.
 */
package pt.sapo.android.pay.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.paysdk.jsonobjects.BankAccountObject;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;

public class AccountDetail extends PayActivity {

	public static final int[] fieldIds = new int[] { android.R.id.text1 };

	private AccountDetailPagerAdapter accountDetailPagerAdapter;
	private ViewPager viewPager;

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_pager);

		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		BankAccountObject.BankAccountElementObject[] accounts = null;
		// Any conversion failure is swallowed, so accounts stays null and the adapter reports zero
		// pages, leaving an empty pager.
		try {
			accounts = BankAccountObject.convertJsonToBankAccountElements(getIntent().getStringExtra("JSON"));
		} catch (Exception e) {
		}

		// The "id" extra is a page index, not an account number; it defaults to 0, the first
		// account.
		int pos = getIntent().getIntExtra("id", 0);

		// setup pager
		accountDetailPagerAdapter = new AccountDetailPagerAdapter(getSupportFragmentManager(), accounts);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(accountDetailPagerAdapter);
		// The adapter is set first so that this index refers to existing pages; true makes the
		// pager scroll smoothly to it.
		viewPager.setCurrentItem(pos, true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow acts exactly like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Static so the fragment manager can recreate it without an enclosing activity instance.
	 */
	public static class AccountDetailFragment extends Fragment {
		public static final String ARG_OBJECT = "object";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The last two arguments ensure LayoutParams are inflated
			// properly.
			View rootView = inflater.inflate(R.layout.account_detail, container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Views are filled here rather than in onCreateView because getView() returns the root
			// inflated there.
			super.onActivityCreated(savedInstanceState);

			BankAccountObject.BankAccountElementObject account = null;
			try {
				account = BankAccountObject.convertJsonToBankAccountElement(getArguments().getString("object"));
			} catch (Exception e) {
			}

			// If conversion threw or gave null, the fields keep their layout defaults.
			if (account != null) {
				((TextView) getView().findViewById(R.id.name)).setText(account.getName());
				((TextView) getView().findViewById(R.id.nib)).setText(PayUtils.getNibFormatFromIban(account.getNumber()));
				((TextView) getView().findViewById(R.id.local)).setText(account.getLocal());
				((TextView) getView().findViewById(R.id.country)).setText(account.getCountry());
			}
		}
	}

	/**
	 * Each page gets its account as a JSON string argument, so a destroyed page can be rebuilt
	 * from its saved Bundle.
	 */
	public class AccountDetailPagerAdapter extends FragmentStatePagerAdapter {
		private BankAccountObject.BankAccountElementObject[] accounts;

		public AccountDetailPagerAdapter(FragmentManager fm, BankAccountObject.BankAccountElementObject[] accounts) {
			super(fm);
			this.accounts = accounts;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = new AccountDetailFragment();
			Bundle args = new Bundle();
			try {
				args.putString(AccountDetailFragment.ARG_OBJECT, BankAccountObject.convertBankAccountElementToJson(accounts[i]));
			} catch (Exception e) {
				// A serialization failure still creates a page, with an empty string, which the
				// fragment's own try/catch absorbs.
				args.putString(AccountDetailFragment.ARG_OBJECT, "");
			}
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return (accounts != null) ? accounts.length : 0;
		}
	}
}
