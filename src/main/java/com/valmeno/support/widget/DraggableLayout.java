/*
 * Lets a drag move all children sideways by the finger's offset, then animates them back to rest
 * on release. onInterceptTouchEvent and onTouchEvent share downX and dragging. When interception
 * is on, the intercept side records the down and, once the finger passes the touch slop, takes
 * over the gesture, so the rest arrives at onTouchEvent already marked as dragging. onTouchEvent
 * moves the children on each move and, on release, decides whether to call the drag listener.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout whose content can be dragged sideways and springs back when let go. A drag past a
 * quarter of the width reports its direction: true towards the end (right in LTR layouts), false
 * towards the start.
 */
public class DraggableLayout extends FrameLayout {

    public interface OnDragListener {
        void onDrag(boolean forward);
    }

    private boolean interceptTouchEvent;
    private OnDragListener dragListener;
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    public DraggableLayout(Context context) {
        this(context, null);
    }

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * With true, a sideways drag that starts on a child is taken from the child; taps still reach
     * the children. With false, only touches the children leave drag the content.
     */
    public void setInterceptTouchEvent(boolean intercept) {
        this.interceptTouchEvent = intercept;
    }

    public void setOnDragListener(OnDragListener listener) {
        this.dragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!interceptTouchEvent) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            // This stops ancestors, such as a scrolling parent, from taking the gesture away once
            // the drag has started.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Returning true sends the rest of the gesture to onTouchEvent with downX kept from
            // the down, so the first move there already translates by the full offset.
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                // Claiming the down is what lets this view receive the moves and the release of a
                // touch that no child took.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    moveChildren(dx);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                float dx = ev.getX() - downX;
                // Example: a width of 400 gives a threshold of 100 px, so a release at dx -120
                // reports, one at dx 80 does not, and a cancel never reports.
                boolean report = dragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(dx) > getWidth() / 4f;
                dragging = false;
                for (int i = 0; i < getChildCount(); i++) {
                    // All children spring back over 150 ms whether or not the drag is reported.
                    getChildAt(i).animate().translationX(0).setDuration(150).start();
                }
                if (report && dragListener != null) {
                    boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
                    dragListener.onDrag(rtl ? dx < 0 : dx > 0);
                }
                return true;
            }
            default:
                return true;
        }
    }

    private void moveChildren(float dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationX(dx);
        }
    }
}
