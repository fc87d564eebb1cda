/*
 * setViewPager fills the inner LinearLayout with one equal-width TextView tab per adapter page.
 * Each tab's click calls setCurrentItem, and a page listener makes select follow the pager. select
 * marks the chosen tab selected and opaque, dims the rest and scrolls to it. The pager must
 * already have its adapter when setViewPager is called.
 */
package pt.sapo.android.pay.utils.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs, one per page of a ViewPager, titled by the adapter's page titles. Tapping a
 * tab shows its page; the tab of the shown page is selected.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout strip;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // With fill viewport on, the strip stretches to the full width even when all tabs fit.
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Tabs are rebuilt from the adapter's count at this moment, so pages added later get no
        // tab until this is called again.
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 16dp in pixels, for example 32 at density 2.0; the vertical padding is half that.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding / 2);
            // A final copy per iteration, so each click listener keeps its own index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        // Marks the tab of the current page now, because onPageSelected fires only on a later
        // change.
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            tab.setSelected(i == position);
            // Unselected tabs are drawn at 60% opacity.
            tab.setAlpha(i == position ? 1f : 0.6f);
        }
        // getChildAt gives null for a position out of range, for example with an empty adapter,
        // and then nothing scrolls.
        View selected = strip.getChildAt(position);
        if (selected != null) {
            smoothScrollTo(selected.getLeft(), 0);
        }
    }
}
