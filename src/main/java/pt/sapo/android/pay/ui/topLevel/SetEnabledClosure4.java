/*
 * Around-advice closure from the AspectJ runtime for a fourth setEnabled call site. When run, it
 * takes the fragment from state index 0, the Button from its run arguments and the flag from state
 * index 2.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.widget.Button;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SetEnabledClosure4 extends AroundClosure {
    public SetEnabledClosure4(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.setEnabled_aroundBody16((TopUp.TopUpFragment) state[0], (Button) args[0], Conversions.booleanValue(state[2]));
        return null;
    }
}
