package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Closure that runs the card detail fetch with progress handling.
 * Holds the activity in state[0] so the Background aspect can run the progress-wrapped detail
 * load.
 */
public class GetPunchCardDetailClosure extends AroundClosure {
    public GetPunchCardDetailClosure(Object[] args) {
        super(args);
    }

    /**
     * Returns null because the wrapped method is void.
     */
    @Override
    public Object run(final Object[] args) {
        // PunchCardSubscribe and PunchCardEdit both hand their detail load to this closure.
        if (this.state[0] instanceof PunchCardSubscribe) {
            PunchCardSubscribe.getPunchCardDetailEntry((PunchCardSubscribe) this.state[0]);
            return null;
        }
        // state[0] is the activity placed in the constructor array.
        PunchCardEdit.getPunchCardDetailAround((PunchCardEdit) state[0]);
        return null;
    }
}
