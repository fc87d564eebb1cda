package pt.sapo.android.pay.ui.register;

import org.aspectj.runtime.internal.AroundClosure;

public class ShowMessageAndLeaveClosure extends AroundClosure {
    public ShowMessageAndLeaveClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] AjcClosureParamsArray) {
        Object[] state = this.state;
        Register.showMessageAndLeaveBody((Register) AjcClosureParamsArray[0]);
        return null;
    }
}
