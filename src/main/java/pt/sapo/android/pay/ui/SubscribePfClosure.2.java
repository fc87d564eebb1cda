package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Holds the activity in state[0] so the Background aspect can run the subscription.
 */
public class SubscribePfClosure extends AroundClosure {
    public SubscribePfClosure(Object[] state) {
        super(state);
    }

    public Object run(Object[] args) {
        PunchCardSubscribe.subscribePfEntry((PunchCardSubscribe) this.state[0]);
        return null;
    }
}
