/*
 * Lets AspectJ around advice proceed into the deleteHsView body, taking the activity from run's
 * first argument rather than from stored state.
 */
package pt.sapo.android.pay.ui;

import android.view.View;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure93 extends AroundClosure {
    public BuyStep2$AjcClosure93(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        BuyStep2.onCancelClick_aroundBody92((BuyStep2) state[0], (View) state[1]);
        return null;
    }
}
