/*
 * AroundClosure for a setEnabled call. run passes the BuyStep2 from state[0], the View from run's
 * first argument and state[2] unboxed to a boolean into setEnabled_aroundBody46.
 */
package pt.sapo.android.pay.ui;

import android.view.View;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class BuyStep2$AjcClosure47 extends AroundClosure {
	public BuyStep2$AjcClosure47(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		final Object[] $state = state;
		BuyStep2.setEnabled_aroundBody46((BuyStep2) $state[0],
				(View) ajc$this[0], Conversions.booleanValue(
						$state[2]));
		return null;
	}
}
