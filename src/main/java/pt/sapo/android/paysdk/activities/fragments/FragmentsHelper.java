package pt.sapo.android.paysdk.activities.fragments;

import android.support.v4.app.Fragment;
import android.util.SparseArray;

/**
 * Creates and caches the fragments used by the payment flow
 */
public enum FragmentsHelper {

	/**
	 * The index is both the cache key and the fragment tag.
	 */
	LOGIN(0),
	TRANSACTION(1),
	PIN(2),
	PAYMENT_RESULT(3),
	CARDS(4);

	// position mapper
	private SparseArray<Fragment> fragMapper;
	private int index;

	/**
	 * Only the constructor starts an empty mapper
	 */
	private FragmentsHelper(int index) {
		// Each constant has its own mapper, so getFragment returns the same instance on every
		// call.
		this.fragMapper = new SparseArray<Fragment>();
		this.index = index;
	}

	/**
	 * Returns the cached fragment, creating it on first use
	 */
	public Fragment getFragment() {
		// The key is always this constant's own index, so the mapper holds at most one fragment.
		Fragment frag = fragMapper.get(index);
		if (frag == null) {
			// do i need to create the Frag
			switch (FragmentsHelper.this) {
			case LOGIN:
				frag = new LoginFragment();
				break;
			case TRANSACTION:
				frag = new TransactionFragment();
				break;
			case PIN:
				frag = new PinFragment();
				break;
			case PAYMENT_RESULT:
				frag = new PaymentResultFragment();
				break;
			case CARDS:
				frag = new CardsFragment();
				break;
			default:
				break;
			}

			if (frag != null) {
				// save it at frag
				fragMapper.put(index, frag);
			}
		}

		return frag;
	}

	public String getFragmentTag() {
		// For example, CARDS gives the tag "4".
		return index + "";
	}

	/**
	 * True until getFragment has been called once.
	 */
	public boolean isNull() {
		return fragMapper.get(index) == null;
	}
}
