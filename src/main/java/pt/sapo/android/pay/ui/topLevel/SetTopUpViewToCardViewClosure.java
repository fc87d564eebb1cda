/*
 * Around-advice closure from the AspectJ runtime. When run, it calls the fragment's
 * setTopUpViewToCardView body, taking the fragment from the run arguments.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class SetTopUpViewToCardViewClosure extends AroundClosure {
    public SetTopUpViewToCardViewClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.setTopUpViewToCardView_aroundBody0((TopUp.TopUpFragment) args[0]);
        return null;
    }
}
