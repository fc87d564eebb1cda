/*
 * Closure handed to the Background aspect by getPunchCardSearch; run ignores its arguments and
 * starts the punch card search for the fragment captured in state[0].
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardSearch$PunchCardReadManualFragment$AjcClosure11 extends AroundClosure {
	public PunchCardSearch$PunchCardReadManualFragment$AjcClosure11(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] args) {
		PunchCardSearch.PunchCardReadManualFragment.fetchPunchCardFromClosure((PunchCardSearch.PunchCardReadManualFragment)state[0]);
		return null;
	}
}
