/*
 * Runs 150 ms show and hide animations on a View with ObjectAnimator, moving it 120 pixels along
 * translationX or translationY, or fading its alpha when the side code is not 3, 5, 7 or 9. The
 * show entry points check the current visibility and then delegate to animateIn, which makes the
 * view VISIBLE before animating it back to offset 0 or alpha 1. hideViewAnimated runs the reverse
 * motion and changes visibility only when the animator ends.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * View 的显示/隐藏动画
 * <p>
 * shortSide：3 上、5 下、7 左、9 右，其他值为透明度渐变
 */
public class ViewAnimations {

    public static void showView(final View view, int shortSide) {
        ViewAnimations.showViewIfHidden(view, shortSide, true);
    }

    /**
     * The flag picks which hidden state qualifies: when false, only an INVISIBLE view is animated
     * in; when true, any view that is not VISIBLE is, so showView on a GONE view with side 5
     * slides it up from translationY 120 to 0.
     */
    public static void showViewIfHidden(final View view, int shortSide, boolean isGone) {
        if (view == null) return;
        if (!isGone && view.getVisibility() != View.INVISIBLE) return;
        if (isGone && view.getVisibility() == View.VISIBLE) return;
        ViewAnimations.animateIn(view, shortSide);
    }

    public static void hideView(final View view, int shortSide) {
        ViewAnimations.hideViewAnimated(view, shortSide, true);
    }

    /**
     * 动画移除 View
     */
    public static void hideViewAnimated(final View view, int shortSide, boolean isGone) {
        // Only a VISIBLE view is animated out, so a second call after the animation has ended does
        // nothing; during the 150 ms the view is still VISIBLE.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }

        ObjectAnimator animator;
        switch (shortSide) {
            case 3:
                animator = ObjectAnimator.ofFloat(view, "translationY", 0, -120);
                break;
            case 5:
                animator = ObjectAnimator.ofFloat(view, "translationY", 0, 120);
                break;
            case 7:
                animator = ObjectAnimator.ofFloat(view, "translationX", 0, -120);
                break;
            case 9:
                animator = ObjectAnimator.ofFloat(view, "translationX", 0, 120);
                break;
            default:
                animator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
                break;
        }
        animator.setDuration(150L);
        // The control points all lie on the diagonal, so x(t) equals y(t) and the progress stays
        // linear.
        animator.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Visibility is switched at the end so the slide or fade stays on screen; the view
                // keeps its final translation or alpha 0, which animateIn later sets back from the
                // matching start value.
                view.setVisibility(
                        isGone ? View.GONE : View.INVISIBLE
                );
            }
        });
        animator.start();
    }

    /**
     * 动画插入 View
     */
    public static void animateIn(final View view, int shortSide) {
        if (view == null) return;
        ObjectAnimator animator;
        switch (shortSide) {
            case 3:
                animator = ObjectAnimator.ofFloat(view, "translationY", -120, 0);
                break;
            case 5:
                animator = ObjectAnimator.ofFloat(view, "translationY", 120, 0);
                break;
            case 7:
                animator = ObjectAnimator.ofFloat(view, "translationX", -120, 0);
                break;
            case 9:
                animator = ObjectAnimator.ofFloat(view, "translationX", 120, 0);
                break;
            default:
                animator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
                break;
        }
        animator.setDuration(150L);
        animator.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f));
        // The view is made visible just before start so the animation is seen from its first
        // frame, starting at the offset or at alpha 0.
        view.setVisibility(View.VISIBLE);
        animator.start();
    }

}
