/*
 * Forwards each scroll change of the ScrollView, with the new and old offsets, to at most one
 * listener.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to a listener.
 */
public class ScrollViewExt extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY);
    }

    private ScrollViewListener scrollViewListener;

    public ScrollViewExt(Context context) {
        super(context);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null) {
            // The view itself is passed so one listener can serve several scroll views. super runs
            // first, so the view's own handling is done before the listener runs.
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
