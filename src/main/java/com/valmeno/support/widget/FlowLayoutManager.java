/*
 * Places every adapter item in one pass, then shifts them all by a shared scroll offset.
 * onLayoutChildren scraps the attached views, measures each item and records its frame in content
 * coordinates. It then computes the content height, and only after that clamps scrollOffset and
 * lays the views out shifted up by it. scrollVerticallyBy keeps the offset between 0 and the
 * content height minus the view height, and slides the attached children by the change.
 */
package com.valmeno.support.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out like words in a paragraph: left to right (right to left in RTL layouts), on a
 * new row when the next one does not fit. The rows scroll vertically. It is meant for short lists
 * (tags, suggestions): every item is laid out.
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {
    private int scrollOffset;
    private int contentHeight;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        // With no items the offset and the height reset, so a later scroll has nothing to move.
        if (count == 0) {
            scrollOffset = 0;
            contentHeight = 0;
            return;
        }
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        List<View> views = new ArrayList<>();
        List<Rect> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int w = getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
            // The x > 0 test keeps an item wider than the row on a row of its own instead of
            // wrapping before it. Example: with an inner width of 300 and items 120 wide, the
            // third item starts at x 240, and 240 + 120 > 300, so it drops down by the row's
            // height.
            if (x > 0 && left + x + w > right) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            // In RTL, x is measured from the right edge, so the first item sits against the right
            // padding.
            int l = rtl ? right - x - w : left + x;
            frames.add(new Rect(l + lp.leftMargin, y + lp.topMargin, l + w - lp.rightMargin, y + h - lp.bottomMargin));
            views.add(view);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        contentHeight = y + rowHeight + getPaddingBottom();
        // Frames are applied only after this clamp because it needs the final content height. For
        // example, content 500 high in a 300 high view keeps the offset within 0..200.
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        for (int i = 0; i < views.size(); i++) {
            Rect f = frames.get(i);
            layoutDecorated(views.get(i), f.left, f.top - scrollOffset, f.right, f.bottom - scrollOffset);
        }
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int max = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(scrollOffset + dy, max));
        int consumed = target - scrollOffset;
        scrollOffset = target;
        // Example: with offset 180, dy 50 and max 200, the target is 200, so the children move up
        // by 20 and 20 is returned as consumed.
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
