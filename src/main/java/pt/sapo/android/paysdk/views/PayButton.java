/*
 * Styles a Button as the pay button in code: background and label come from resources looked up by
 * name, and colour, shadow, gravity and bold face are fixed after super applies attrs, so they
 * override any XML values.
 */
package pt.sapo.android.paysdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import pt.sapo.android.paysdk.utils.ResourcesUtils;

public class PayButton extends Button {

    public PayButton(Context context) {
        // Passes null attributes so both constructors share the same styling.
        this(context, null);
    }

    public PayButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundResource(ResourcesUtils.getDrawableID(context, "button_sdk_pay"));

        setGravity(Gravity.CENTER);

        // specify the text
        String textPay = ResourcesUtils.getStringResourceByName(context, "button_pay_sdk_text");
        setText(textPay);

        setTextColor(Color.parseColor("#F5F5F5"));
        // The shadow is drawn one pixel upward with no sideways offset.
        setShadowLayer(0.2f, 0, -1, Color.parseColor("#467287"));

        // make the text bold
        setTypeface(null, Typeface.BOLD);
    }
}
