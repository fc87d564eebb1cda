/*
 * Lets AspectJ proceed into HomeFragment.updateBalance_aroundBody50, taking the fragment from the
 * proceed arguments rather than from the captured state; run always returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class Home$HomeFragment$AjcClosure51 extends AroundClosure {

    public Home$HomeFragment$AjcClosure51(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.updateBalance_aroundBody50((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) args[0]);
        return null;
    }
}
