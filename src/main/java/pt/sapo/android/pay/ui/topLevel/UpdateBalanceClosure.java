/*
 * Around-advice closure from the AspectJ runtime. When run, it calls the fragment's updateBalance
 * body, taking the fragment from its run arguments.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class UpdateBalanceClosure extends AroundClosure {
    public UpdateBalanceClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.updateBalance_aroundBody34((TopUp.TopUpFragment) args[0]);
        return null;
    }
}
