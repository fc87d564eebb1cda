/*
 * Closure for the barcode update: run casts the first element of the array it is called with to
 * PunchCardEdit, passes it to the static setUserDataBarcodeBody bridge and returns null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class SetUserDataBarcodeClosure extends AroundClosure {
    public SetUserDataBarcodeClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(final Object[] args) {
        PunchCardEdit.setUserDataBarcodeBody((PunchCardEdit) args[0]);
        return null;
    }
}
