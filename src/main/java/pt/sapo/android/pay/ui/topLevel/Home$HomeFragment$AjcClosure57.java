/*
 * Lets AspectJ proceed into HomeFragment.error_aroundBody56, taking the fragment from the proceed
 * arguments and the int from the captured state; run always returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Home$HomeFragment$AjcClosure57 extends AroundClosure {

    public Home$HomeFragment$AjcClosure57(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // state[1] holds the boxed int, which Conversions.intValue unboxes before the call.
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.error_aroundBody56((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) args[0], Conversions.intValue(state[1]));
        return null;
    }
}
