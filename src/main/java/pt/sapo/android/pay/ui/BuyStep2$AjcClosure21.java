/*
 * AroundClosure for the boolean form of getBalance. run passes the BuyStep2 in state[0] and
 * state[1], unboxed by Conversions.booleanValue, to getBalance_aroundBody20.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class BuyStep2$AjcClosure21 extends AroundClosure {
	public BuyStep2$AjcClosure21(final Object[] state) {
		super(state);
	}

	public Object run(final Object[] ajc$this) {
		final Object[] $state = state;
		BuyStep2.getBalance_aroundBody20((BuyStep2) $state[0],
				Conversions.booleanValue($state[1]));
		return null;
	}
}
