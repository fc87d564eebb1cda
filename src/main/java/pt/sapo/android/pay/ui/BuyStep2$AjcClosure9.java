/*
 * Lets AspectJ around advice proceed into the showTc body, using the activity from run's arguments
 * and the PunchCardElementObject stored in state slot 1.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure9 extends AroundClosure {
    public BuyStep2$AjcClosure9(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        BuyStep2.deleteHsView_aroundBody8((BuyStep2) args[0]);
        return null;
    }
}
