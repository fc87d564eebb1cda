/*
 * AroundClosure whose run calls BuyStep2.saveStuffFor3DS_aroundBody12 on the BuyStep2 stored in
 * state[0], and returns null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure13 extends AroundClosure {
	public BuyStep2$AjcClosure13(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		BuyStep2.saveStuffFor3DS_aroundBody12((BuyStep2) state[0]);
		return null;
	}
}
