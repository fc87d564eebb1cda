package pt.sapo.android.pay.utils.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import pt.sapo.android.pay.R;
import pt.sapo.android.sapokit.analytics.Log;

/**
 * This View has the possibility to have a Border that has corner size and a
 * border color of choice.<br>
 * The corner size, border size and border colour are read from the
 * PayImageView styleable attributes.
 * 
 * If cornerSize = borderSize = 0, then the border will not be draw.
 * 
 */
public class PayImageView extends ImageView {

    // Log
    private static final String TAG = PayImageView.class.getSimpleName();

    // Default colour (white)
    private static final String borderColour_default = "#ffffffff";

    // Border Widths
    private float borderCornerSizePx;
    private float borderSizePx;

    // Default colours
    private String borderColour;

    public PayImageView(Context context) {
        super(context);

    }

    public PayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // parse custom atributes
        parseAtributes(attrs);
    }

    public PayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // parse custom atributes
        parseAtributes(attrs);

    }

    private void parseAtributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.PayImageView);

        // index 1: border size
        borderSizePx = attributes.getDimension(R.styleable.PayImageView_borderSize, 0);

        // index 0: border corner size
        borderCornerSizePx = attributes.getDimension(R.styleable.PayImageView_borderCornerSize, 0);

        // index 2: border colour
        borderColour = attributes.getString(R.styleable.PayImageView_borderTint);

        if (TextUtils.isEmpty(borderColour))
            borderColour = borderColour_default;

    }

    // getter
    public String getBorderColour() {
        return borderColour;
    }

    // setter
    public void setBorderColour(String borderColour) {
        this.borderColour = borderColour;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super call
        super.onDraw(canvas);

        // if border is set
        if (borderCornerSizePx > 0 || borderSizePx > 0) {

            // create one Paint object
            Paint paint = new Paint();

            // create a Rect
            Rect rc = new Rect(0, 0, getWidth(), getHeight());
            // convert it to RectF
            RectF rcF = new RectF(rc);

            try {
                // set the color
                paint.setColor(Color.parseColor(borderColour));
            } catch (Exception e) {
                Log.w(TAG, "Error: borderColour: Note that the color is an " +
                        "String containing '#', alpha, r, g and b.");
                paint.setColor(Color.parseColor(borderColour_default));
            }

            // draw Border shape
            paint.setStyle(Paint.Style.STROKE);

            // set border size
            paint.setStrokeWidth(borderSizePx);

            // draw border
            canvas.drawRoundRect(rcF, borderCornerSizePx, borderCornerSizePx,
                    paint);
        }
    }

}
