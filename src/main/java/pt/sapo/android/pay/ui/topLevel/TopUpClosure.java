/*
 * Around-advice closure from the AspectJ runtime. When run, it calls the fragment's topUp body,
 * taking the fragment from stored state index 0.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class TopUpClosure extends AroundClosure {
    public TopUpClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.topUp_aroundBody30((TopUp.TopUpFragment) state[0]);
        return null;
    }
}
