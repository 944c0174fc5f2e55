/*
 * Stand-in for the support library's LinearLayoutManager (not served under this name): finds
 * and scrolls to rows of the RecyclerView stand-in it is set on.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView recyclerView;
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /**
     * @return the first row that lies wholly inside the visible part of the list, or NO_POSITION
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight() - recyclerView.getPaddingTop() - recyclerView.getPaddingBottom();
        for (int position = 0; position < recyclerView.getRowCount(); position++) {
            View row = recyclerView.getRow(position);
            if (row.getTop() >= top && row.getBottom() <= bottom && row.getHeight() > 0) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls the list so that the row is at its top, once the rows are laid out. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /** A position asked for before the list has rows waits for them. */
    void onLayoutDone() {
        if (pendingPosition == RecyclerView.NO_POSITION || recyclerView.getRowCount() == 0) {
            return;
        }
        if (pendingPosition < recyclerView.getRowCount()) {
            recyclerView.scrollTo(0, recyclerView.getRow(pendingPosition).getTop());
        }
        pendingPosition = RecyclerView.NO_POSITION;
    }
}
