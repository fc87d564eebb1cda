/*
 * Makes a TextView render in one of five Roboto weights loaded from the app's assets. The weight
 * comes from the robotoWeight XML attribute or from setRobotoWeight. Typefaces are shared through
 * a static cache keyed by asset path. Alpha changes are applied to the text, hint and link
 * colours. From Jelly Bean on, an ellipsized view whose max lines is 0 gets a line count derived
 * from its laid-out height.
 */
package pt.sapo.android.pay.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.HashMap;

import pt.sapo.android.pay.R;

public class BetterTextView extends TextView {

	public enum ROBOTO_WEIGHT {
		REGULAR, MEDIUM, THIN, LIGHT, BLACK;

		private String getFullPath() {
			// For example, MEDIUM becomes "Medium" and then "fonts/Roboto-Medium.ttf".
			String name = capitalize(name());
			return MessageFormat.format(FONT_PATH, name);
		}

		private String capitalize(final String string) {
			return new StringBuilder().append(string.charAt(0)).append(string.substring(1, string.length()).toLowerCase()).toString();
		}
	}

	private static final String FONT_PATH = "fonts/Roboto-{0}.ttf";
	private ROBOTO_WEIGHT mRobotoWeight = ROBOTO_WEIGHT.REGULAR;
	/**
	 * Shared by all instances and only touched inside the synchronized block, so each asset is
	 * loaded once.
	 */
	private static final HashMap<String, Typeface> mTypefaces = new HashMap<String, Typeface>();

	public BetterTextView(Context context) {
		// This constructor never applies a weight, so the text keeps its inherited typeface until
		// setRobotoWeight is called.
		super(context);
	}

	public BetterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BetterTextView, defStyle, 0);
		// The attribute value is used as an enum ordinal: 0 (the default) is REGULAR, 2 is THIN.
		mRobotoWeight = ROBOTO_WEIGHT.values()[typedArray.getInt(R.styleable.BetterTextView_robotoWeight, 0)];

		typedArray.recycle();

		applyRobotoWeight();
	}

	public BetterTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setRobotoWeight(ROBOTO_WEIGHT weight) {
		mRobotoWeight = weight;
		applyRobotoWeight();
	}

	private void applyRobotoWeight() {
		// Keeps the current style flags, such as bold, and falls back to NORMAL when there is no
		// typeface yet.
		setTypeface(obtainTypeface(getContext(), mRobotoWeight), getTypeface() != null ? getTypeface().getStyle() : Typeface.NORMAL);
	}

	@Override
	protected boolean onSetAlpha(int alpha) {
		if (getTextColors() != null) {
			setTextColor(getTextColors().withAlpha(alpha));
		}
		setHintTextColor(getHintTextColors().withAlpha(alpha));
		setLinkTextColor(getLinkTextColors().withAlpha(alpha));
		// Returning true tells View that this view applied the alpha itself.
		return true;
	}

	@Override
	public void setAlpha(float alpha) {
		if (getTextColors() != null) {
			// The float is scaled to 0–255 and truncated; 0.5f gives 127.
			setTextColor(getTextColors().withAlpha((int) (alpha * 255)));
		}
		setHintTextColor(getHintTextColors().withAlpha((int) (alpha * 255)));
		setLinkTextColor(getLinkTextColors().withAlpha((int) (alpha * 255)));
	}

	public static Typeface obtainTypeface(Context context, ROBOTO_WEIGHT weight) throws IllegalArgumentException {
		Typeface typeface = null;
		if (weight != null) {
			// A null weight skips loading and returns null.
			String key = weight.getFullPath();

			synchronized (mTypefaces) {
				if (mTypefaces.get(key) != null) {
					typeface = mTypefaces.get(key);
				}

				if (typeface == null) {
					typeface = Typeface.createFromAsset(context.getAssets(), key);
					mTypefaces.put(key, typeface);
				}
			}
		}
		return typeface;
	}

	/**
	 * Shows the number itself when isNumber is set, otherwise treats it as a string resource id.
	 */
	public void setText(int numberText, boolean isNumber) {
		if (isNumber)
			setText(String.valueOf(numberText));
		else
			setText(numberText);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && getEllipsize() != null && getMaxLines() == 0) {
			// Integer division: a height of 100 px with 24 px lines gives 4 lines.
			int numberOfVisibleLines = (b - t) / getLineHeight();
			setMaxLines(numberOfVisibleLines);
		}
	}
}
