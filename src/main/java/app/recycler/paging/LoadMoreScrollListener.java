/*
 * Watches downward scrolls and, in state 1, fires the load callback once the last laid-out child
 * is the adapter's final row. It then drops to state 0 and stays silent until the owner calls
 * setState again.
 */
package app.recycler.paging;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page when a list is scrolled down to its last row while more rows may follow.
 * States (as the owner sets them): 0 idle, 1 more to load, 2 all loaded.
 */
public class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
    private int state;
    private Runnable onLoadMore;

    public void setState(int state) {
        this.state = state;
    }

    public void setOnLoadMoreListener(Runnable listener) {
        this.onLoadMore = listener;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // The check ends early on an upward or zero scroll, in any state other than 1, or when
        // there is no listener or no adapter.
        if (dy <= 0 || state != 1 || onLoadMore == null || recyclerView.getAdapter() == null) {
            return;
        }
        int count = recyclerView.getAdapter().getItemCount();
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (count == 0 || lm == null || lm.getChildCount() == 0) {
            return;
        }
        // The last child in layout order is taken as the bottom row, which holds for a
        // top-to-bottom list. For example, with 20 rows, reaching position 19 fires the load.
        int last = recyclerView.getChildAdapterPosition(lm.getChildAt(lm.getChildCount() - 1));
        if (last >= count - 1) {
            // Idle until the owner reports the new state, so one scroll asks once.
            state = 0;
            onLoadMore.run();
        }
    }
}
