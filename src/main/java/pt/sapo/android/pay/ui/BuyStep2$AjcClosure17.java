/*
 * AroundClosure whose run calls BuyStep2.getBalance_aroundBody16 on the BuyStep2 in state[0], and
 * returns null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure17 extends AroundClosure {
	public BuyStep2$AjcClosure17(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		BuyStep2.getBalance_aroundBody16((BuyStep2) state[0]);
		return null;
	}
}
