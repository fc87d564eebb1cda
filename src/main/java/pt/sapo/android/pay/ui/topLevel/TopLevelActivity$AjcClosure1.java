/*
 * Wraps the body of TopLevelActivity.error so the RunOnUiThread around advice can invoke
 * error_aroundBody0 with the activity and the unboxed error resource id.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class TopLevelActivity$AjcClosure1 extends AroundClosure {
    public TopLevelActivity$AjcClosure1(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        TopLevelActivity.error_aroundBody0((TopLevelActivity) args[0], Conversions.intValue(state[1]));
        return null;
    }
}
