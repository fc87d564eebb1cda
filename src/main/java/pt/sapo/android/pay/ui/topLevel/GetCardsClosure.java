/*
 * Around-advice closure from the AspectJ runtime. When run, it calls the fragment's getCards body,
 * taking the fragment from stored state index 0 rather than from the run arguments.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class GetCardsClosure extends AroundClosure {
    public GetCardsClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.getCards_aroundBody8((TopUp.TopUpFragment) state[0]);
        return null;
    }
}
