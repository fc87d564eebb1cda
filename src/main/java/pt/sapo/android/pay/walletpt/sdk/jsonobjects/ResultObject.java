/*
 * Holds a single boolean result from a response; false unless set.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

public class ResultObject {

	private boolean result;

	public boolean isResult() {
		return result;
	}

}
