/*
 * Lets AspectJ proceed into HomeFragment.getBalance_aroundBody22, passing the fragment and the
 * boolean flag, both read from the captured state. It takes nothing from the proceed arguments,
 * and run always returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Home$HomeFragment$AjcClosure23 extends AroundClosure {

    public Home$HomeFragment$AjcClosure23(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.getBalance_aroundBody22((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) state[0], Conversions.booleanValue(state[1]));
        return null;
    }
}
