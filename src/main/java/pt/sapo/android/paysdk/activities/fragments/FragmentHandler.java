/*
 * Callback for asynchronous steps: onSuccess receives a result object, onError an integer code.
 */
package pt.sapo.android.paysdk.activities.fragments;

public abstract class FragmentHandler {

	public abstract void onSuccess(Object obj);
	public abstract void onError(int i);
}
