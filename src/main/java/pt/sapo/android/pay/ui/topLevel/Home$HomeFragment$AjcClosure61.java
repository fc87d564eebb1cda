/*
 * Lets AspectJ proceed into HomeFragment.busErrorDialog_aroundBody60, taking the fragment from the
 * proceed arguments rather than from the captured state; run always returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class Home$HomeFragment$AjcClosure61 extends AroundClosure {

    public Home$HomeFragment$AjcClosure61(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.busErrorDialog_aroundBody60((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) args[0]);
        return null;
    }
}
