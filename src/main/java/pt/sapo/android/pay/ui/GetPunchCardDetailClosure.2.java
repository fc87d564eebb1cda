package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Holds the activity in state[0] so the Background aspect can run the progress-wrapped detail
 * load.
 */
public class GetPunchCardDetailClosure extends AroundClosure {
    public GetPunchCardDetailClosure(Object[] state) {
        super(state);
    }

    /**
     * Returns null because the wrapped method is void.
     */
    public Object run(Object[] args) {
        PunchCardSubscribe.getPunchCardDetailEntry((PunchCardSubscribe) this.state[0]);
        return null;
    }
}
