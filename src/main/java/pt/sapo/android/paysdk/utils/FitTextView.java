/*
 * refit measures the text with a copy of the view's paint. It starts at the size the layout gave
 * and steps down one pixel at a time until the text fits the width inside the padding, then
 * applies that size. Text changes and width changes both call it.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text, from the size set in the layout down, until the
 * text fits its width.
 */
public class FitTextView extends TextView {

	private float maxTextSize;

	public FitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Captured once; refit always starts from here, so text can grow back after being shrunk.
		maxTextSize = getTextSize();
	}

	private void refit(int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		// Before layout the width is 0, so nothing happens until onSizeChanged gives a real width.
		if (available <= 0 || maxTextSize <= 0) {
			return;
		}
		// A copy, so the trial sizes don't change what the view draws.
		Paint paint = new Paint(getPaint());
		String text = getText().toString();
		float size = maxTextSize;
		paint.setTextSize(size);
		// Stops at 1px even if the text is still too wide.
		while (size > 1 && paint.measureText(text) > available) {
			size--;
			paint.setTextSize(size);
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			refit(w);
		}
	}
}
