/*
 * AroundClosure whose run calls BuyStep2.paymentMethodChanged_aroundBody6 on the BuyStep2 passed
 * as run's first argument, and returns null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure7 extends AroundClosure {
	public BuyStep2$AjcClosure7(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		final Object[] $state = state;
		BuyStep2.paymentMethodChanged_aroundBody6((BuyStep2) ajc$this[0]);
		return null;
	}
}
