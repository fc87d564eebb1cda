/*
 * AspectJ around closure whose run calls PunchCardDetail.error_aroundBody66 with the instance from
 * run's first argument slot and an int unboxed by Conversions.intValue from the Object in
 * state[1].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PunchCardDetail$AjcClosure67 extends AroundClosure {
    public PunchCardDetail$AjcClosure67(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.error_aroundBody66((PunchCardDetail) _pc[0],
                Conversions.intValue(_state[1]));
        return null;
    }

}
