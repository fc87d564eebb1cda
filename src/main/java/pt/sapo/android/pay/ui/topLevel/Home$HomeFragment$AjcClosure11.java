/*
 * Hands AspectJ's proceed on to HomeFragment.setRefreshing_aroundBody10. The layout is taken from
 * the proceed arguments, while the fragment and the flag stay as captured at construction.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.support.v4.widget.SwipeRefreshLayout;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Home$HomeFragment$AjcClosure11 extends AroundClosure {

    public Home$HomeFragment$AjcClosure11(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        // state[2] holds the boxed flag, which Conversions.booleanValue unboxes; run always
        // returns null.
        pt.sapo.android.pay.ui.topLevel.Home.HomeFragment.setRefreshing_aroundBody10((pt.sapo.android.pay.ui.topLevel.Home.HomeFragment) state[0], (SwipeRefreshLayout) args[0], Conversions.booleanValue(state[2]));
        return null;
    }
}
