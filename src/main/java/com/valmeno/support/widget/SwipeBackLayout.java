package com.valmeno.support.widget;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps a page so that a drag from its left edge moves it aside and, past a third of its width,
 * leaves it as the Back key does. Pages that edit text turn the gesture off.
 */
public class SwipeBackLayout extends FrameLayout {
    private final float edge;
    private final int touchSlop;
    private boolean enableGesture = true;
    /**
     * Where a drag from the edge started, or -1.
     */
    private float downX = -1;

    public SwipeBackLayout(Context context) {
        super(context);
        edge = 24 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        this.enableGesture = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = enableGesture && event.getX() <= edge ? event.getX() : -1;
        }
        return downX >= 0 && event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getX() - downX > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View page = getChildCount() > 0 ? getChildAt(0) : null;
        if (downX < 0 || page == null) {
            return false;
        }
        float dx = Math.max(0, event.getX() - downX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                page.setTranslationX(dx);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downX = -1;
                page.setTranslationX(0);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f && getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
