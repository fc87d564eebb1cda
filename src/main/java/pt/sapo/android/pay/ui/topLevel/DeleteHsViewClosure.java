/*
 * Around-advice closure from the AspectJ runtime. When run, it calls the fragment's deleteHsView
 * body, taking the fragment from the run arguments.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class DeleteHsViewClosure extends AroundClosure {
    public DeleteHsViewClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.deleteHsView_aroundBody2((TopUp.TopUpFragment) args[0]);
        return null;
    }
}
