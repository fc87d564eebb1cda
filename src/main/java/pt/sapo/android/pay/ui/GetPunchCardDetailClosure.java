package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure that runs the card detail fetch with progress handling.
 */
public class GetPunchCardDetailClosure extends AroundClosure {
    public GetPunchCardDetailClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(final Object[] args) {
        // state[0] is the activity placed in the constructor array.
        PunchCardEdit.getPunchCardDetailAround((PunchCardEdit) state[0]);
        return null;
    }
}
