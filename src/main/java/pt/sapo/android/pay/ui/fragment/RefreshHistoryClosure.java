/*
 * Around closure that calls CardsFragment._updateHistory with the fragment taken from the first
 * argument given to run.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class RefreshHistoryClosure extends AroundClosure {

    public RefreshHistoryClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        CardsFragment._updateHistory((CardsFragment) args[0]);
        return null;
    }
}
