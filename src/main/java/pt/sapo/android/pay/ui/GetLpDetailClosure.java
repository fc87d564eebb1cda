/*
 * Closure whose state[0] holds the PunchCardEdit; run passes it to getLpDetailAround and returns
 * null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class GetLpDetailClosure extends AroundClosure {
    public GetLpDetailClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(final Object[] args) {
        PunchCardEdit.getLpDetailAround((PunchCardEdit) state[0]);
        return null;
    }
}
