/*
 * AroundClosure whose run calls BuyStep2.updateBalance_aroundBody70 with the BuyStep2 from run's
 * first argument and the String in state[1].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure71 extends AroundClosure {
	public BuyStep2$AjcClosure71(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		final Object[] $state = state;
		BuyStep2.updateBalance_aroundBody70((BuyStep2) ajc$this[0],
				(String) $state[1]);
		return null;
	}
}
