/*
 * Lets AspectJ proceed into HomeFragment.updateHistory_aroundBody52. The fragment comes from the
 * proceed arguments, and the List and the boolean flag come from the captured state; run always
 * returns null.
 */
package pt.sapo.android.pay.ui.topLevel;

import java.util.List;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Home$HomeFragment$AjcClosure53 extends AroundClosure {

    public Home$HomeFragment$AjcClosure53(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.updateHistory_aroundBody52((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) args[0], (List) state[1], Conversions.booleanValue(state[2]));
        return null;
    }
}
