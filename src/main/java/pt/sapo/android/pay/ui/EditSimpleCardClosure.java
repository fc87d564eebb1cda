/*
 * Closure whose state[0] holds the PunchCardEdit; run passes it to editSimpleCardAround and
 * returns null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class EditSimpleCardClosure extends AroundClosure {
    public EditSimpleCardClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(final Object[] args) {
        PunchCardEdit.editSimpleCardAround((PunchCardEdit) state[0]);
        return null;
    }
}
