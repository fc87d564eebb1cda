/*
 * Closure the RunOnUiThread aspect runs for error, showing a problem dialog for the fragment in
 * the first run argument, with the message id unboxed from state[1].
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PunchCardSearch$PunchCardReadManualFragment$AjcClosure5 extends AroundClosure {
	public PunchCardSearch$PunchCardReadManualFragment$AjcClosure5(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		PunchCardSearch.PunchCardReadManualFragment.showErrorDialog((PunchCardSearch.PunchCardReadManualFragment)args[0], Conversions.intValue(state[1]));
		return null;
	}
}
