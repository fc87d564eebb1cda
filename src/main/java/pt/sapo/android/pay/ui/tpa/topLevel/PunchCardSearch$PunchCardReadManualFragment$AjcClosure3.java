/*
 * Closure the RunOnUiThread aspect runs for errorNoConnection, showing the no-connection dialog
 * for the fragment passed as the first run argument; the captured state is not read.
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardSearch$PunchCardReadManualFragment$AjcClosure3 extends AroundClosure {
	public PunchCardSearch$PunchCardReadManualFragment$AjcClosure3(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		PunchCardSearch.PunchCardReadManualFragment.showNoConnectionDialog((PunchCardSearch.PunchCardReadManualFragment)args[0]);
		return null;
	}
}
