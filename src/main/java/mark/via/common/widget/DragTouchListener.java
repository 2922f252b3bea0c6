/*
 * Turns a view into a draggable control by moving its layout bounds directly. A down event arms a
 * 300 ms long-press runnable. Before the long press fires, movement is locked to one axis and
 * scaled by 0.67, and a swipe direction is reported as the finger passes 120 px. After the long
 * press, the view follows the finger freely. On up or cancel, a ValueAnimator with overshoot
 * carries the view to its start position, or to a snap target after a long press. When that
 * animation ends, resetState fires onDragEnd and then either onSwiped or onClick. State stays from
 * down through the end of the animation, so callbacks arrive only after the animation.
 */
package mark.via.common.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import app.resources.Dimens;

/**
 * A class that manages touch events to create a draggable view.
 * 支持视图拖动、吸附、长按震动。
 */
public class DragTouchListener implements View.OnTouchListener {
    private final Handler handler = new Handler();
    /**
     * Posted on down and removed when movement passes touchSlop or on up, so it only runs for a
     * finger held fairly still for 300 ms. The haptic pulse and full alpha apply only when haptics
     * are enabled.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            if (hapticEnabled) {
                dragView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                dragView.setAlpha(1f);
            }
        }
    };

    private final View dragView; // 操作的视图
    private final Context context;
    private DragTouchListener.DragCallback listener;

    /**
     * startRaw holds the down position. downRaw is overwritten on every move, so during a drag it
     * holds the last finger position.
     */
    private int startRawX, startRawY;
    private int downRawX, downRawY;
    private long downTime;
    private int parentWidth, parentHeight;

    /**
     * The position the release animation goes to; after a long press it is replaced by the snap
     * target.
     */
    private int viewStartLeft, viewStartTop;
    private float downAlpha;
    private boolean longPressed = false;
    private boolean hapticEnabled = false; // 是否启用长按震动反馈
    /**
     * Default is 100 px until setTouchSlop changes it.
     */
    private int touchSlop = 100; // 最低移动阈值

    // Orientation: -1 未定，4 水平，5 竖直
    private int swipeDirection = -1;
    // 0 左，1 右，2 上，3 下，-1 无
    private int pendingDirection = -1;

    /**
     * Registers itself as the view's touch listener, so building the object is enough to enable
     * dragging.
     */
    public DragTouchListener(View view) {
        if (view == null) {
            throw new NullPointerException("The drag view can not be null");
        }

        this.dragView = view;
        context = view.getContext();

        // detect touch event
        view.setOnTouchListener(this);
    }

    /**
     * Resets the long-press flag, arms the timer, and records the finger, view position, alpha and
     * time that up and resetState later compare against.
     */
    private void onActionDown(View view, MotionEvent event) {
        longPressed = false;
        // long press
        handler.postDelayed(longPressRunnable, 300);

        downAlpha = view.getAlpha();
        startRawX = (int) event.getRawX();
        startRawY = (int) event.getRawY();
        downRawX = startRawX;
        downRawY = startRawY;
        viewStartLeft = view.getLeft();
        viewStartTop = view.getTop();
        downTime = System.currentTimeMillis();

        // 可拖动的范围
        parentWidth = Dimens.getScreenWidth(context);
        // The drag area is the screen width and the screen height minus the status bar, not the
        // real parent's size.
        parentHeight = Dimens.getScreenHeight(context) - Dimens.getStatusBarHeight(context);
    }

    private void onActionMove(View view, MotionEvent event) {
        // 手指相对上次位置的移动距离
        int dx = (int) (event.getRawX() - downRawX);
        int dy = (int) (event.getRawY() - downRawY);

        if (!longPressed) {
            // Once either axis passes the slop, the axis is fixed by the larger component and kept
            // until resetState. For example, dx 150 and dy 40 give horizontal (4).
            if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                if (swipeDirection == -1) {
                    swipeDirection = Math.abs(dx) > Math.abs(dy) ? 4 : 5;
                }

                // user is moving the view. Cancel the long press.
                handler.removeCallbacks(longPressRunnable);
            }
        }

        // 未长按时只沿一个方向按0.67倍移动
        if ((longPressed || swipeDirection != 5)) {
            // Before a long press, only the locked axis moves, at 0.67 scale; while the axis is
            // still undecided, both move. For example, a horizontal lock with dx 30 and dy 12
            // moves by 20 and 0.
            dx = (int) (dx * (longPressed ? 1.0 : 0.67));
        } else {
            dx = 0;
        }

        if ((longPressed || swipeDirection != 4)) {
            dy = (int) (dy * (longPressed ? 1.0 : 0.67));
        } else {
            dy = 0;
        }

        // Update the viewFloater's position and make sure it won't move outside it's parent
        int l = view.getLeft() < -dx ? 0 : Math.min(view.getLeft() + dx, parentWidth - view.getWidth());
        int t = view.getTop() < -dy ? 0 : Math.min(view.getTop() + dy, parentHeight - view.getHeight());
        view.layout(l, t, l + view.getWidth(), t + view.getHeight());

        // Get current coordinate of the finger
        downRawX = (int) event.getRawX();
        downRawY = (int) event.getRawY();

        // 未长按时根据移动距离更新方向
        if (!longPressed) {
            // left or right
            if (swipeDirection == 4 && Math.abs(downRawX - startRawX) > 120) {
                // The direction depends on the total distance from the down point along the locked
                // axis. For example, 130 px to the right gives 1, while 100 px resets it to -1.
                // The listener hears the value on every move.
                pendingDirection = downRawX - startRawX > 0 ? 1 : 0;
            }

            // up or down
            else if (swipeDirection == 5 && Math.abs(downRawY - startRawY) > 120) {
                pendingDirection = downRawY - startRawY > 0 ? 3 : 2;
            } else {
                pendingDirection = -1;
            }

            if (listener != null) {
                listener.onDirectionChanged(pendingDirection);
            }
        }
    }

    /**
     * After a long press, alpha is restored and the target comes from the callback, or from the
     * last finger position without one. Without a long press, the view returns to where it
     * started.
     */
    private void onActionUp(View view, MotionEvent event) {
        int dx, dy;
        handler.removeCallbacks(longPressRunnable);

        if (longPressed) {
            dragView.setAlpha(downAlpha);

            int[] target;
            if (listener == null) {
                target = new int[]{downRawX, downRawY};
            } else {
                target = listener.getSnapTarget(view, downRawX, downRawY);
            }

            viewStartLeft = target[0];
            viewStartTop = target[1];
        }

        // The view's current layout position is the animation's starting point.
        dx = view.getLeft();
        dy = view.getTop();
        // Time grows with the larger axis distance compared to 0.67 of half the drag area, plus
        // 100 ms. For example, 270 px horizontally with a width of 1080 gives 67500 / 361.8, which
        // is about 186, for a total of 286 ms.
        long duration = (long) ((Math.max(Math.abs(dx - viewStartLeft), Math.abs(dy - viewStartTop))
                * 250) / (0.67 * ((swipeDirection == 4 ? parentWidth : parentHeight) / 2))) + 100L;
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(animation -> onAnimationUpdate(dx, dy, view, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                resetState();
            }
        });
        // Overshoot pushes progress past 1 for a moment, so the view passes the target slightly
        // and settles back.
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * With no listener, only the direction state is cleared. Otherwise onDragEnd always fires
     * first.
     */
    private void resetState() {
        if (listener == null) {
            pendingDirection = -1;
            swipeDirection = -1;
            return;
        }

        // trigger callback
        listener.onDragEnd();

        if (pendingDirection != -1) {
            listener.onSwiped(pendingDirection);
            pendingDirection = -1;
            // After a swipe, -1 is sent so the listener can clear any direction indicator.
            listener.onDirectionChanged(-1);
        }

        // 移动距离很小且时间很短时视为单击
        else if (Math.abs(downRawX - startRawX) < 5 && Math.abs(downRawY - startRawY) < 5) {
            // A click needs under 5 px of total travel, with fewer than 300 ms between down and
            // the end of the animation. The animation itself takes at least 100 ms.
            if ((System.currentTimeMillis() - downTime) < 300L) {
                listener.onClick();
            }
        }
        swipeDirection = -1;
    }

    /**
     * Interpolates linearly from the release position to viewStartLeft and viewStartTop using the
     * overshoot progress.
     */
    private void onAnimationUpdate(int startX, int startY, View view, ValueAnimator animation) {
        // noinspection ConstantConditions
        float progress = (float) animation.getAnimatedValue();
        int nextX = (int) (startX + (viewStartLeft - startX) * progress);
        int nextY = (int) (startY + (viewStartTop - startY) * progress);
        view.layout(nextX, nextY, nextX + view.getWidth(), nextY + view.getHeight());
    }

    /**
     * 添加一个拖动等相关回调的监听。
     *
     * @param callback 拖动等相关回调。
     * @return 当前拖动监听实例，便于链式调用。
     */
    public DragTouchListener setCallback(DragTouchListener.DragCallback callback) {
        this.listener = callback;
        return this;
    }

    /**
     * 拖放触发的最小距离。
     *
     * @param value 拖放触发的最小距离（px）。
     * @return 当前拖动监听实例，便于链式调用。
     */
    public DragTouchListener setTouchSlop(int value) {
        this.touchSlop = value;
        return this;
    }

    /**
     * 是否启用长按时触发微振动回调，及透明度渐显。
     *
     * @param enable 是否启用。
     * @return 当前拖动监听实例，便于链式调用。
     */
    public DragTouchListener setHapticEnabled(boolean enable) {
        this.hapticEnabled = enable;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(view, event);
                break;
            case MotionEvent.ACTION_MOVE:
                onActionMove(view, event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Both cancel and up count as release: performClick is called and then the return
                // animation starts.
                view.performClick();
                onActionUp(view, event);
                break;
        }

        // Every event is consumed, so the view keeps getting the move and up events of the
        // gesture.
        return true;
    }

    /**
     * 定义一个拖动相关回调接口。
     */
    public interface DragCallback {
        /**
         * 计算处于对齐（Snap）状态的坐标值。
         *
         * @param view       The {@link View} to check.
         * @param currentRawX The view's X value.
         * @param currentRawY The view's Y value.
         * @return Two elements list with X and Y value of the destination.
         */
        int[] getSnapTarget(View view, int currentRawX, int currentRawY);

        /**
         * 拖动结束、动画完成时。
         */
        void onDragEnd();

        /**
         * 视图拖动方向改变时。
         */
        void onDirectionChanged(int directionType);

        /**
         * 向某个方向的拖动已经完成。
         */
        void onSwiped(int directionType);

        /**
         * 视图被单击事件。
         */
        void onClick();
    }
}
