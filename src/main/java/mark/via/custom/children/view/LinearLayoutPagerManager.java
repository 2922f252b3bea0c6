/*
 * A linear layout manager that gives each child an equal share of the RecyclerView's width or
 * height, along its orientation, so that `pages` items fill the visible area. Every layout params
 * object this manager creates gets that size. checkLayoutParams rejects params whose width
 * differs, and RecyclerView then builds new params through generateLayoutParams.
 */
package mark.via.custom.children.view;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutPagerManager extends LinearLayoutManager {
    private int pages;

    public LinearLayoutPagerManager(Context context, int orientation, int pages, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.pages = pages;
    }

    private int computePageSize() {
        int size = getOrientation() == HORIZONTAL ? getWidth() : getHeight();
        // For example, a width of 1080 with 3 pages gives 360, and a width of 1000 with 3 pages
        // rounds 333.33 down to 333.
        return Math.round(size / (float) pages);
    }

    private RecyclerView.LayoutParams applyPageSize(RecyclerView.LayoutParams layoutParams) {
        int pageSize = computePageSize();
        if (getOrientation() == HORIZONTAL) {
            layoutParams.width = pageSize;
        } else {
            layoutParams.height = pageSize;
        }
        return layoutParams;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return applyPageSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return applyPageSize(super.generateLayoutParams(layoutParams));
    }

    public void setPages(int pages) {
        if (pages == this.pages) return;
        this.pages = pages;
        // requestLayout makes the children be measured again with the new share. Setting the same
        // value does nothing.
        requestLayout();
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams layoutParams) {
        return super.checkLayoutParams(layoutParams) && layoutParams.width == computePageSize();
    }
}
