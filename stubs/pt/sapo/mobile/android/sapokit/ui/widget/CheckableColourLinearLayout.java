// Replacement of the maker's toolkit, written from its callers: a LinearLayout that can be
// checked; the checked state reaches its drawables (android:state_checked), so a selector
// background changes its colour.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableColourLinearLayout extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE = {android.R.attr.state_checked};

	private boolean checked;

	public CheckableColourLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(state, CHECKED_STATE);
		}
		return state;
	}
}
