/*
 * Watches the window's visible display height on each global layout to tell when the soft keyboard
 * opens or closes. It reports that to a listener and resizes the activity's first content child,
 * either to the visible height or back to its original height. A height jump larger than 120dp
 * counts as a keyboard change; smaller changes only keep an already shrunk view following the
 * visible height. Construct it after the content view is set, then call registerLayoutListener;
 * unregisterLayoutListener and release end the work.
 */
package mark.via.base;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.resources.Dimens;

public class KeyboardResizer {

    /** 键盘变化监听 */
    private OnKeyboardVisibilityListener keyboardListener;

    /** 明显变化阈值 */
    private int keyboardThreshold;

    private ViewGroup contentView;

    private View contentChild;

    private ViewTreeObserver viewTreeObserver;

    private final FrameLayout.LayoutParams layoutParams;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onGlobalLayout;

    private final Rect visibleFrame = new Rect();

    /** 缓存 WindowVisibleDisplayFrame 的高度 */
    private int previousHeight = 0;

    /** 是否开启压缩 Resize */
    private boolean shrinkEnabled = true;


    private int originalHeight = 0;

    private boolean keyboardVisible = false;

    /**
     * 键盘显示和隐藏的实现
     *
     * @param activity 当前的 Activity
     */
    public KeyboardResizer(Activity activity) {
        contentView = activity.findViewById(android.R.id.content);
        contentChild = contentView.getChildAt(0);
        // This is the child's own params object, so later edits take effect with a requestLayout.
        // originalHeight keeps the starting value, which may be a constant such as MATCH_PARENT.
        layoutParams = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
        originalHeight = layoutParams.height;
        keyboardThreshold = Dimens.dpToPx(activity, 120);
    }

    private void onGlobalLayout() {
        if (contentView == null) {
            if (contentChild != null && layoutParams.height != originalHeight) {
                layoutParams.height = originalHeight;
                contentChild.setLayoutParams(layoutParams);
            }
            return;
        }
        contentView.getWindowVisibleDisplayFrame(visibleFrame);
        int bottom = visibleFrame.height();
        // Layout passes that leave the visible height unchanged do nothing.
        if (bottom == previousHeight) {
            return;
        }
        WindowInsetsCompat windowInsetsCompat = ViewCompat.getRootWindowInsets(contentChild);
        int usefulHeight = bottom;
        // 键盘变化
        if (Math.abs(previousHeight - bottom) > keyboardThreshold) {
            // A shrinking frame means the keyboard appeared, if the IME inset confirms it or
            // insets are unavailable. On the first pass previousHeight is 0, so the height rises
            // and show stays false.
            boolean show = previousHeight > bottom;
            if (show) {
                show = windowInsetsCompat == null || windowInsetsCompat.isVisible(WindowInsetsCompat.Type.ime());
            }
            //  判断键盘是否显示
            if (keyboardListener != null && show != keyboardVisible) {
                keyboardListener.onVisibilityChanged(show);
                keyboardVisible = show;
            }
            // 修改视图大小
            if (shrinkEnabled && show) {
                usefulHeight = bottom;
            } else {
                usefulHeight = originalHeight;
            }
        } else {
            // Small changes follow the visible height only while the child is already resized, for
            // example 1200 to 1150 after a shrink.
            if (layoutParams.height != originalHeight) {
                usefulHeight = bottom;
            } else {
                usefulHeight = originalHeight;
            }
        }
        if (usefulHeight != layoutParams.height) {
            layoutParams.height = usefulHeight;
            contentChild.requestLayout();
        }
        previousHeight = bottom;
    }

    /** 释放当前上下文 */
    public void release() {
        contentView = null;
        contentChild = null;
        viewTreeObserver = null;
    }

    /**
     * 释放监听
     */
    public void unregisterLayoutListener() {
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
            } else {
                viewTreeObserver.removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    /**
     * 绑定监听
     */
    public void registerLayoutListener() {
        // The observer is fetched again when none is held or the old one is dead. This reads
        // contentChild, so it cannot run after release.
        if (viewTreeObserver == null || !viewTreeObserver.isAlive()) {
            viewTreeObserver = contentChild.getViewTreeObserver();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Removing first keeps repeated calls from adding the same listener twice.
            viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
        } else {
            viewTreeObserver.removeGlobalOnLayoutListener(layoutListener);
        }
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * 键盘改变监听
     */
    public void setKeyboardListener(OnKeyboardVisibilityListener listener) {
        keyboardListener = listener;
    }

    /**
     * 是否开启压缩
     */
    public void setShrinkEnabled(boolean enabled) {
        shrinkEnabled = enabled;
    }

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
