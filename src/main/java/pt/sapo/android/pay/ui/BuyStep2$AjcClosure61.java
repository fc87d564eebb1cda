/*
 * AroundClosure whose run calls BuyStep2.getTc_aroundBody60 on the BuyStep2 in state[0], and
 * returns null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure61 extends AroundClosure {
	public BuyStep2$AjcClosure61(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		BuyStep2.getTc_aroundBody60((BuyStep2) state[0]);
		return null;
	}
}
