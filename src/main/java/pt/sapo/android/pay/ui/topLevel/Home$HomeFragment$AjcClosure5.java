/*
 * Lets AspectJ proceed into HomeFragment.getBalance_aroundBody4, reading the fragment only from
 * the captured state and taking nothing from the proceed arguments; run always returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class Home$HomeFragment$AjcClosure5 extends AroundClosure {

    public Home$HomeFragment$AjcClosure5(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.getBalance_aroundBody4((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) state[0]);
        return null;
    }
}
