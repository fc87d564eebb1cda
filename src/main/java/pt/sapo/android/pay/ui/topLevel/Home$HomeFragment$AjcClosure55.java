/*
 * Lets AspectJ proceed into HomeFragment.errorNoConnection_aroundBody54, taking the fragment from
 * the proceed arguments rather than from the captured state; run always returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class Home$HomeFragment$AjcClosure55 extends AroundClosure {

    public Home$HomeFragment$AjcClosure55(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.errorNoConnection_aroundBody54((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) args[0]);
        return null;
    }
}
