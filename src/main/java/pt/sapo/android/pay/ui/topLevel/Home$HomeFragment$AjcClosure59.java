/*
 * Lets AspectJ proceed into HomeFragment.error_aroundBody58, taking the fragment from the proceed
 * arguments and the String from the captured state; run always returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class Home$HomeFragment$AjcClosure59 extends AroundClosure {

    public Home$HomeFragment$AjcClosure59(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.error_aroundBody58((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) args[0], (java.lang.String) state[1]);
        return null;
    }
}
