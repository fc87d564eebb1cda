package pt.sapo.android.pay.ui.topLevel;

import android.view.View;
import android.widget.AbsListView;

import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Responsible for replicating the behavior of the home fragment when scrolling up or down in the listview
 */
class HomeFragmentScrollListener implements AbsListView.OnScrollListener {

    private int lastPosition;
    private int lastOffset;
    private boolean scrolling;

    final Home.HomeFragment homeFragment;

    HomeFragmentScrollListener(final Home.HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
        // Starts at 2 so that the first rest on row 1 counts as coming from below and scrolls up.
        this.lastPosition = 2;
        this.lastOffset = 0;
        this.scrolling = false;
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {

        // Only acts once the list has come to rest. Positions passed through during a fling are
        // ignored.
        if (scrollState == SCROLL_STATE_IDLE) {

            // Get the current position and the offset that the list as scrolled from the top
            int position = homeFragment.list.getFirstVisiblePosition();
            final View c = homeFragment.list.getChildAt(0); // this is the first child visible
            int offset = c == null ? 0 : c.getTop();

            // If the list is already scrolling should be stopped by now, so don't do anything
            if (scrolling) {
                // Uses up the idle event that ends scrollUp's smooth scroll, so that settling does
                // not trigger another snap.
                scrolling = false;
            } else if (position == 1) {
                // Resting on row 1 snaps it. Coming from row 0, or a smaller offset, snaps down to
                // row 1. Coming from row 2 or beyond, or a larger offset, scrolls back to row 0.
                if (lastPosition < position) {
                    scrollDown();
                } else if (lastPosition > position) {
                    scrollUp();
                } else if (lastPosition == position) {
                    if (lastOffset < offset) {
                        scrollUp();
                    } else if (lastOffset > offset) {
                        scrollDown();
                    }
                }
            }

            // Recorded on every idle event, including the skipped one, so the next comparison
            // starts where the list actually rested.
            lastPosition = position;
            lastOffset = offset;
        }
    }

    @RunOnUiThread
    private void scrollDown() {
        homeFragment.list.setSelection(1);
    }

    @RunOnUiThread
    private void scrollUp() {
        // Set before scrolling, so the idle event this scroll ends with is skipped.
        scrolling = true;
        homeFragment.list.smoothScrollToPosition(0, 0);
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                          final int totalItemCount) {

        // True when the last item is on screen. For example, first 8 plus 5 visible reaches 13
        // total.
        final boolean loadingFinished = (firstVisibleItem + visibleItemCount >= totalItemCount);

        // Growing past lastTotalcount is required, so a list resting at its end requests more data
        // only once per size.
        if (loadingFinished && (totalItemCount > homeFragment.lastTotalcount)) {
            // When every row fits on screen, no more data is requested and lastTotalcount stays
            // unchanged.
            if (visibleItemCount == totalItemCount) {
                // Fully expanded -- We're actually done here
            } else {
                // Stored before getMoreData runs, so a failing call is not retried until the count
                // grows.
                homeFragment.lastTotalcount = totalItemCount;

                try {
                    homeFragment.getMoreData();
                } catch (final Exception e) {
                    Log.e(Home.TAG, "The method assigned to onEnd property has failed unexpectedly", e);
                }
            }
        }
    }
}
