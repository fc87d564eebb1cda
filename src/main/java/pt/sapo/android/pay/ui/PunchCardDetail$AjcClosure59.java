/*
 * AspectJ around closure whose run calls PunchCardDetail.showTc_aroundBody58 with the instance
 * from run's first argument slot and the PunchCardObject.PunchCardElementObject stored in
 * state[1], returning null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;

public class PunchCardDetail$AjcClosure59 extends AroundClosure {
    public PunchCardDetail$AjcClosure59(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.showTc_aroundBody58((PunchCardDetail) _pc[0], (PunchCardObject.PunchCardElementObject) _state[1]);
        return null;
    }

}
