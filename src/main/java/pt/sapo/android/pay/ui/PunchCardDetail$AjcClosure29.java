/*
 * AspectJ around closure whose run calls PunchCardDetail.setImageBitmap_aroundBody28 with mixed
 * sources: the PunchCardDetail from state[0], the ImageView from run's first argument slot and the
 * Bitmap from state[2].
 */
package pt.sapo.android.pay.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure29 extends AroundClosure {
    public PunchCardDetail$AjcClosure29(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.setImageBitmap_aroundBody28((PunchCardDetail) _state[0], (ImageView) _pc[0],
                (Bitmap) _state[2]);
        return null;
    }

}
