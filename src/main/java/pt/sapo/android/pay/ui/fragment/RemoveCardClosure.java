/*
 * Around closure that runs CardsFragment._deleteCard for the fragment stored at index 0 of its
 * state.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class RemoveCardClosure extends AroundClosure {

    public RemoveCardClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        CardsFragment._deleteCard((CardsFragment)this.state[0]);
        return null;
    }
}
