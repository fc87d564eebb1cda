/*
 * Around-advice closure from the AspectJ runtime. When run, it calls the fragment's goTo3ds body,
 * taking the fragment from its arguments and the SuccessfulTransactionObject.Payment from stored
 * state index 1.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;

public class GoTo3dsClosure extends AroundClosure {
    public GoTo3dsClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.goTo3ds_aroundBody32((TopUp.TopUpFragment) args[0], (SuccessfulTransactionObject.Payment) state[1]);
        return null;
    }
}
