/*
 * Around-advice closure from the AspectJ runtime for one setEnabled call site. When run, it takes
 * the fragment from stored state index 0, the Button from its arguments and the flag from state
 * index 2.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.widget.Button;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SetEnabledClosure1 extends AroundClosure {
    public SetEnabledClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.setEnabled_aroundBody10((TopUp.TopUpFragment) state[0], (Button) args[0], Conversions.booleanValue(state[2]));
        return null;
    }
}
