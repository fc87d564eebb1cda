package pt.sapo.android.pay.utils.ui;

import android.content.Context;
import android.util.AttributeSet;

import pt.sapo.android.pay.ui.BetterTextView;

/**
 * A BetterTextView in Roboto Regular, its default weight.
 */
public class RobotoRegularTextView extends BetterTextView {

    public RobotoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
