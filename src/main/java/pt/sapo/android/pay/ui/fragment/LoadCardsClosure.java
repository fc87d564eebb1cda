/*
 * Around closure that runs CardsFragment._getCards for the fragment stored at index 0 of its
 * state.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class LoadCardsClosure extends AroundClosure {

    public LoadCardsClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        CardsFragment._getCards((CardsFragment)this.state[0]);
        return null;
    }
}
