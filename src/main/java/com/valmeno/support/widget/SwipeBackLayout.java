/*
 * Moves one content view along the layout direction with the finger, and on release decides
 * whether it slides out or back. onInterceptTouchEvent starts tracking on a down and claims the
 * gesture once it becomes a sideways swipe. onTouchEvent moves the content and animates it on
 * release. Both feed one VelocityTracker and share downX, downY, tracking and dragging.
 * moveContent is the one place that sets the translation and notifies the swipe listener, and
 * dispatchDraw reads that translation to dim the uncovered strip.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds one content view that can be swiped away sideways, from the start edge towards the end
 * (left to right, right to left in RTL layouts). Released past a third of its width, or flung,
 * the content slides out and the swiped-out listener runs; otherwise it springs back. The area it
 * uncovers is dimmed.
 * <p>
 * The swipe listener hears the edge the swipe started from and the slide offset: the distance
 * moved as a share of the distance that closes (a third of the width). Past 1 a release closes;
 * once the content is out, the offset is 3.
 */
public class SwipeBackLayout extends FrameLayout {

    public interface SwipeListener {
        void onSwipe(int edge, float slideOffset);
    }

    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;

    /**
     * A release closes once the content has moved more than this share of the width, e.g. 300 px
     * of a 900 px width.
     */
    private static final float CLOSE_SHARE = 1f / 3f;

    private View content;
    private boolean enableGesture = true;
    private int edgeSize = -1;
    private float dimAmount = 0.4f;
    private SwipeListener swipeListener;
    private Runnable swipedOutListener;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean tracking;
    private boolean dragging;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // Only a fling at eight times the system's minimum fling speed closes on velocity alone.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 8;
        setWillNotDraw(false);
    }

    /**
     * Makes the view the swiped content, filling this layout.
     */
    public void setContentView(View view) {
        if (content != null) {
            removeView(content);
        }
        // content is set before addView, so onViewAdded sees it and does not take a different
        // child.
        content = view;
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // When the children come from inflation rather than setContentView, the first one added
        // becomes the content.
        if (content == null) {
            content = child;
        }
    }

    public void setEnableGesture(boolean enable) {
        this.enableGesture = enable;
    }

    /**
     * How far from the start edge, in pixels, a swipe may begin; a negative size lets it begin
     * anywhere.
     */
    public void setEdgeSize(int size) {
        this.edgeSize = size;
    }

    /**
     * How dark the uncovered area is at the start of a swipe (0 leaves it clear, 1 is black).
     */
    public void setDimAmount(float amount) {
        this.dimAmount = amount;
        invalidate();
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    /**
     * Runs once the content has slid out.
     */
    public void setOnSwipedOutListener(Runnable listener) {
        this.swipedOutListener = listener;
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }

    /**
     * +1 when the content moves right, -1 when it moves left.
     */
    private int direction() {
        return isRtl() ? -1 : 1;
    }

    private boolean inEdge(float x) {
        if (edgeSize < 0) {
            return true;
        }
        // Example: edgeSize 48 on a 1080 px width lets a swipe start at x <= 48, or at x >= 1032
        // in RTL.
        return isRtl() ? x >= getWidth() - edgeSize : x <= edgeSize;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture || content == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && shouldStartDrag(ev)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
            default:
                break;
        }
        // Once dragging is true, the gesture is taken from the children and later events go to
        // onTouchEvent.
        return dragging;
    }

    private void startTracking(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        // A down outside the edge, or during the spring-back or slide-out animation, does not
        // track, so no new swipe starts until the content is back at rest.
        tracking = inEdge(downX) && content.getTranslationX() == 0;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
    }

    private boolean shouldStartDrag(MotionEvent ev) {
        // dx is the movement towards the closing direction, so a swipe the other way is negative
        // and never starts. Example: in LTR with slop 16, moving 30 px right and 10 px down starts
        // a drag, but 30 right and 40 down does not.
        float dx = (ev.getX() - downX) * direction();
        float dy = Math.abs(ev.getY() - downY);
        if (dx <= touchSlop || dx <= dy) {
            return false;
        }
        // A child that can still scroll back keeps the gesture.
        return !canScrollBack(content, (int) downX, (int) downY);
    }

    private boolean canScrollBack(View view, int x, int y) {
        // -direction() asks whether the view can still scroll towards the start, that is, whether
        // this swipe would scroll it rather than move the content.
        if (view.canScrollHorizontally(-direction())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are checked from the last added, with the point shifted into each child's
            // own coordinates; any visible child under the point that can scroll back counts.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && x >= child.getLeft() && x < child.getRight()
                        && y >= child.getTop() && y < child.getBottom()
                        && canScrollBack(child, x - child.getLeft(), y - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableGesture || content == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // When no child takes the down, it reaches here after onInterceptTouchEvent has
            // already seen it; starting again clears the tracker so the down is counted once.
            startTracking(ev);
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down that does not track leaves the rest of that gesture
                // to other views.
                return tracking;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && tracking && shouldStartDrag(ev)) {
                    dragging = true;
                }
                if (dragging) {
                    // The value is clamped at 0 so the content never moves past its rest position
                    // towards the start edge.
                    float moved = Math.max(0, (ev.getX() - downX) * direction());
                    moveContent(moved);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                dragging = false;
                tracking = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
            default:
                return tracking;
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void moveContent(float moved) {
        content.setTranslationX(moved * direction());
        invalidate();
        if (swipeListener != null && getWidth() > 0) {
            // The width check avoids dividing by zero before the first layout.
            swipeListener.onSwipe(isRtl() ? EDGE_RIGHT : EDGE_LEFT, moved / (getWidth() * CLOSE_SHARE));
        }
    }

    private void release(boolean up) {
        float moved = Math.abs(content.getTranslationX());
        float velocity = 0;
        if (velocityTracker != null) {
            // Velocity is in pixels per second, turned so that motion towards closing is positive.
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getXVelocity() * direction();
        }
        boolean close = up && (moved > getWidth() * CLOSE_SHARE || velocity > minFlingVelocity);
        float target = close ? getWidth() : 0;
        // Every animation frame goes through moveContent, so the swipe listener and the dimming
        // follow the slide. The end action then removes this update listener so later animations
        // of the content do not report.
        content.animate()
                .translationX(target * direction())
                .setDuration(200)
                .setUpdateListener(animation -> moveContent(Math.abs(content.getTranslationX())))
                .withEndAction(() -> {
                    content.animate().setUpdateListener(null);
                    if (close && swipedOutListener != null) {
                        swipedOutListener.run();
                    }
                })
                .start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (content == null || dimAmount <= 0 || getWidth() == 0) {
            return;
        }
        float moved = Math.abs(content.getTranslationX());
        if (moved == 0) {
            return;
        }
        // Example: dim 0.4, width 1000 and moved 250 give 255 * 0.4 * 0.75 = 76.5, so alpha is 76;
        // the dimming fades to 0 as the content leaves.
        int alpha = (int) (255 * dimAmount * (1 - moved / getWidth()));
        int color = Color.argb(Math.max(0, alpha), 0, 0, 0);
        // The save and restore keep the clip to this strip, which lies between the start edge and
        // the content's leading edge.
        canvas.save();
        if (isRtl()) {
            canvas.clipRect(getWidth() - moved, 0, getWidth(), getHeight());
        } else {
            canvas.clipRect(0, 0, moved, getHeight());
        }
        canvas.drawColor(color);
        canvas.restore();
    }
}
