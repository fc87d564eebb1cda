/*
 * AroundClosure whose run calls BuyStep2.subscribePf_aroundBody64 on the BuyStep2 in state[0], and
 * returns null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure65 extends AroundClosure {
	public BuyStep2$AjcClosure65(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		BuyStep2.subscribePf_aroundBody64((BuyStep2) state[0]);
		return null;
	}
}
