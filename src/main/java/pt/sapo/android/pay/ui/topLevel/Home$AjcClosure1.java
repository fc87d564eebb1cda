/*
 * Lets AspectJ around advice continue into Home.error_aroundBody0: the Home comes from the proceed
 * arguments, and the int comes from the state captured at construction.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class Home$AjcClosure1 extends AroundClosure {

    public Home$AjcClosure1(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        Home.error_aroundBody0((pt.sapo.android.pay.ui.topLevel.Home) args[0], Conversions.intValue(state[1]));
        return null;
    }
}
