/*
 * Around-advice closure from the AspectJ runtime for a fifth setEnabled call site. When run, it
 * reads the fragment from state index 0, the Button from its arguments and the flag from state
 * index 2.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.widget.Button;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SetEnabledClosure5 extends AroundClosure {
    public SetEnabledClosure5(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.setEnabled_aroundBody18((TopUp.TopUpFragment) state[0], (Button) args[0], Conversions.booleanValue(state[2]));
        return null;
    }
}
