/*
 * Handles swipe gestures for a caller that passes in touch events itself; onTouch always returns
 * false so other handling still runs. A gesture first asks canSwipe on its first move. The next
 * move decides whether it is a horizontal drag, and only then is the view from setView moved by
 * translationX, up to maxOffset. On release, a horizontal drag either springs back or fades out
 * and reports right (1) or left (2). A gesture that never became a horizontal drag reports up (4)
 * or down (8) when it went more than 50 px vertically, if the flags allow it. setView has to be
 * called before touches, since width, maxOffset and slop are read there.
 */
package mark.via.common.widget;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

import app.resources.Dimens;

/**
 * 自定义的触摸事件侦听器类。
 */
public class SwipeTouchListener  {
    /**
     * False until canSwipe on the first move returns true; until then, move events only reset the
     * offsets.
     */
    private boolean isDragging = false;

    private int firstRawX, firstRawY, downRawX, downRawY;
    private int dragOffsetX, dragOffsetY;
    private int maxOffset;

    /**
     * Swipe state: -1 undecided, 0 not a horizontal drag, 1 horizontal drag in progress.
     */
    private int swipeState = -1;

    private int viewWidth = 0;
    /**
     * Size of the touched view, read on the first event after creation or reset.
     */
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    private int currentTranslation = 0;
    private int targetTranslation = 0;

    private View view;
    /**
     * Bit flags from the callback: 1 right, 2 left, 4 up, 8 down.
     */
    private int swipeFlags = 0;
    private int touchSlop = 1;
    private SwipeCallback callback;

    /**
     * True only when every bit in flag is set in swipeFlags.
     */
    private boolean hasFlag(int flag) {
        return (swipeFlags & flag) == flag;
    }

    public boolean onTouch(View view, MotionEvent event) {
        if (callback == null || view == null || event == null) {
            return false;
        }

        if (cachedHeight == 0 && cachedWidth == 0) {
            cachedHeight = view.getHeight();
            cachedWidth = view.getWidth();
        }

        // Masking removes the pointer index, so the ACTION_POINTER_DOWN for a second finger
        // matches its case.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Flags are read again for each gesture, and the swiped view is made fully opaque
                // and untranslated in case the last gesture faded or moved it.
                swipeFlags = callback.getSwipeFlags();
                isDragging = false;
                downRawX = firstRawX = (int) event.getRawX();
                downRawY = firstRawY = (int) event.getRawY();
                callback.onTouchDown((int) event.getX(), (int) event.getY());

                dragOffsetX = dragOffsetY = 0;
                swipeState = -1;
                this.view.setAlpha(1f);
                this.view.setTranslationX(0f);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel ends any horizontal drag: the translation is undone, and
            // state 0 keeps the later moves from translating.
            case MotionEvent.ACTION_POINTER_DOWN: {
                // a new finger added, or the gesture taken away (cancel): not a drag action
                if (swipeState == 1) {
                    this.view.setTranslationX(0f);
                }
                swipeState = 0;
                break;
            }

            case MotionEvent.ACTION_UP: {
                isDragging = false;
                if (swipeState == 1) {
                    // 结束滑动，检测是否可以继续滑出，还是反弹回来
                    float ratio;
                    ObjectAnimator animator;
                    // For example, viewWidth 500 gives maxOffset 400. Release at 200 springs back
                    // over 150 ms, and reaching 400 or more fades out over 300 ms and reports the
                    // direction.
                    if (Math.abs(dragOffsetX) < maxOffset) {
                        // 反弹
                        ratio = Math.abs(dragOffsetX) / (float) maxOffset;
                        animator = ObjectAnimator.ofFloat(this.view, "translationX",
                                currentTranslation, targetTranslation);
                    } else {
                        // 继续滑出
                        ratio = 1f;
                        animator = ObjectAnimator.ofFloat(this.view, "alpha", 1, 0);
                        if (dragOffsetX >= maxOffset) {
                            callback.onSwipedTo(1);
                        } else if (dragOffsetX <= -maxOffset) {
                            callback.onSwipedTo(2);
                        }
                    }

                    animator.setDuration((int) (300 * ratio)).start();
                } else {
                    // 竖直方向的滑动
                    final int ty = (int) (event.getRawY()) - firstRawY;
                    // Measured from the first down, so it is the total vertical travel. Positive
                    // means down (8) and negative means up (4), and each only fires if its flag is
                    // set.
                    if (Math.abs(ty) > 50) {
                        // up down
                        if (hasFlag(ty > 0 ? 8 : 4)) {
                            callback.onSwipedTo(ty > 0 ? 8 : 4);
                        }
                    }
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // The first move only consults canSwipe; tracking starts from the next move.
                if (isDragging) {
                    // do the moving
                    final int dx = (int) (event.getRawX() - downRawX);
                    final int dy = (int) (event.getRawY() - downRawY);
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();

                    if (swipeState == -1) {
                        // Detect the first MOVE event, check is it an drag action
                        if (Math.abs(dx) > (touchSlop) && Math.abs(dy) < (touchSlop >> 1)
                                && hasFlag(dx > 0 ? 1 : 2)) {

                            // Needs, in this one move step, horizontal travel above the slop,
                            // vertical travel under half of it, and a permitted direction. For
                            // example, a 108 px slop with dx 120 and dy 40 qualifies when flag 1
                            // is set.
                            swipeState = 1;
                            // A right swipe starts the view at -10; a left swipe starts it past
                            // both widths plus 10. This is also where the spring-back animation
                            // returns to.
                            targetTranslation = dx > 0 ? -10 : (viewWidth + cachedWidth + 10);
                            callback.animateSwipe(this.view, dx > 0 ? 1 : 2);
                            currentTranslation = targetTranslation;
                            this.view.setTranslationX(currentTranslation);
                        } else {
                            swipeState = 0;
                        }
                    }

                    // 水平拖动时降低移动量
                    int rxBy = swipeState == 1 ? (dx * 8 / 10) : dx;
                    // Horizontal drag moves are scaled to 80%, so dx 50 adds 40.
                    int ryBy = dy;

                    // 限制在最大偏移范围内
                    if (dragOffsetX + rxBy > maxOffset && rxBy > 0) {
                        // The step is shortened so that the offset stops at exactly ±maxOffset.
                        rxBy = maxOffset - dragOffsetX;
                    } else if (dragOffsetX + rxBy < -maxOffset && rxBy < 0) {
                        rxBy = -maxOffset - dragOffsetX;
                    }

                    // 不能越过0的位置
                    if ((dragOffsetX > 0 && dragOffsetX + rxBy <= 0)
                            || (dragOffsetX < 0 && dragOffsetX + rxBy >= 0)) {
                        // A step that would cross or reach zero is dropped entirely. For example,
                        // offset 30 with a step of -40 stays at 30.
                        rxBy = 0;
                    }

                    if (swipeState == 1) {
                        ryBy = 0;
                    }

                    // 移动
                    if (swipeState != 0 && swipeState != -1) {
                        // Only state 1 moves the view, although the offsets are also counted in
                        // the other states.
                        currentTranslation += rxBy;
                        this.view.setTranslationX(currentTranslation);
                    }
                    dragOffsetX += rxBy;
                    dragOffsetY += ryBy;
                } else {
                    // 第一次move事件，询问是否要处理这次移动
                    isDragging = callback.canSwipe();
                    dragOffsetX = dragOffsetY = 0;
                }

                break;
            }

            default: {
                // 其它动作不处理
            }
        }

        // Returning false lets the caller or view keep its own touch handling.
        return false;
    }

    /**
     * Clearing the cached size makes the next touch read it again.
     */
    public void reset() {
        cachedHeight = cachedWidth = 0;
        if (view != null) {
            view.setTranslationX(0f);
        }
    }

    public SwipeTouchListener setCallback(SwipeCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Width is read at call time, so the view must already be laid out; maxOffset is four fifths
     * of it, and the slop is 36 dp in pixels.
     */
    public SwipeTouchListener setView(View view) {
        this.view = view;
        viewWidth = view.getWidth();
        maxOffset = 4 * viewWidth / 5;
        this.view.setVisibility(View.VISIBLE);
        touchSlop = Dimens.dpToPx(view.getContext(), 36F);
        return this;
    }

    /**
     * 支持滑动等功能的回调接口。
     */
    public interface SwipeCallback {
        /**
         * 是否开始处理拖动。
         *
         * @return 为{@code false}时不处理本次移动。
         */
        boolean canSwipe();

        /**
         * 某个方向上可以滑动，作个动画；Should do some animation on this move.
         *
         * @param v  当前触摸的view。
         * @param to 方向，可以是1（向右）或2（向左）。
         */
        void animateSwipe(View v, int to);

        /**
         * 某个方向上被移动了，作移除完成；finished callback.
         *
         * @param to 方向，可以是1（向右）、2（向左）、4（向上）、8（向下）。
         */
        void onSwipedTo(int to);

        /**
         * 获取可以滑动的方向。
         *
         * @return 可滑动方向的位标志（1、2、4、8）。
         */
        int getSwipeFlags();

        /**
         * 回调触摸的初始点，评估用。
         *
         * @param x X值。
         * @param y Y值。
         */
        void onTouchDown(int x, int y);
    }
}
