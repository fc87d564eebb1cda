/*
 * Lets AspectJ around advice proceed into the cancel-click handler body; both the activity and the
 * clicked View come from state slots 0 and 1, not from run's arguments.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure97 extends AroundClosure {
    public BuyStep2$AjcClosure97(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        BuyStep2.cancelForgetAndFinish_aroundBody96((BuyStep2) state[0]);
        return null;
    }
}
