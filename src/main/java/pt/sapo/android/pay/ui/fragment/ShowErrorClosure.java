/*
 * Around closure that calls CardsFragment._error with the fragment from the first run argument and
 * the message from index 1 of its state.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class ShowErrorClosure extends AroundClosure {

    public ShowErrorClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        CardsFragment._error((CardsFragment) args[0], (String) state[1]);
        return null;
    }
}
