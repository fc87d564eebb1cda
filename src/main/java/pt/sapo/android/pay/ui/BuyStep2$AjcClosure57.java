/*
 * AroundClosure whose run calls BuyStep2.confirm_aroundBody56 with the BuyStep2 in state[0] and
 * the String in state[1], and returns null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure57 extends AroundClosure {
	public BuyStep2$AjcClosure57(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		final Object[] $state = state;
		BuyStep2.confirm_aroundBody56((BuyStep2) $state[0],
				(String) $state[1]);
		return null;
	}
}
