/*
 * Shows a row of text menu items in a small dialog next to a given view: above it when the view
 * lies in the lower half of the screen, below it otherwise. Items are gathered with addItem, then
 * showAt builds the dialog once and reuses it. Tapping an item runs its listener through
 * ItemClickListener and dismisses the popup; a swipe on the panel dismisses it too. Screen size
 * and the top of the content area are measured once, in the constructor.
 */
package app.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import app.resources.DimenRes;
import app.resources.DrawableRes;
import app.resources.ResColor;
import app.resources.StyleIds;
import app.resources.Dimens;
import app.resources.LayoutDirectionUtils;
import app.resources.ResourceUtil;
import app.resources.ViewBuilder;

import androidx.core.view.ViewCompat;

import com.valmeno.support.widget.SwipeBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义上下文菜单弹窗
 */
public class ContextPopup {
    private final Context context;
    /**
     * Built by the first showAt and kept, so items added after that call never appear in the
     * panel.
     */
    private Dialog dialog;
    private final List<MenuItem> items;
    private final int screenHeight;
    private final int screenWidth;
    /**
     * On-screen top of the content area; showAt subtracts it from screen coordinates when placing
     * the popup.
     */
    private final int statusBarHeight;

    /**
     * 构造器
     *
     * @param context 用于创建对话框的 Context
     */
    private ContextPopup(@NonNull Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        // The cast requires context to be an Activity; any other Context fails here with a
        // ClassCastException.
        View content = ((Activity) context).findViewById(android.R.id.content);
        // When the content view is found, sizes come from it and its on-screen top is used as the
        // status bar height; otherwise Dimens supplies whole-screen values.
        if (content != null) {
            screenHeight = content.getHeight();
            screenWidth = content.getWidth();
            int[] pos = new int[2];
            content.getLocationOnScreen(pos);
            statusBarHeight = pos[1];
        } else {
            screenHeight = Dimens.getScreenHeight(context);
            screenWidth = Dimens.getScreenWidth(context);
            statusBarHeight = Dimens.getStatusBarHeight(context);
        }
    }

    private Dialog createDialog() {
        Dialog ret = new Dialog(context, StyleIds.popupDialog);
        ret.setCancelable(true);
        ret.setCanceledOnTouchOutside(true);
        ViewGroup root = createItemsLayout();
        SwipeBackLayout panelLayout = new SwipeBackLayout(context);
        panelLayout.setEdgeSize(-2);
        panelLayout.setSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onSwipe(int edge, float slideOffset) {
                // Dismissal is posted to the root view's queue so it runs after this swipe
                // callback returns, not during it.
                if (slideOffset > 1f) {
                    root.post(() -> dismiss());
                }
            }
        });
        panelLayout.setContentView(root);
        panelLayout.setDimAmount(0);
        ret.setContentView(panelLayout);
        return ret;
    }

    /**
     * 创建包含文本菜单项的布局
     */
    private ViewGroup createItemsLayout() {
        int rootPadding = ResourceUtil.getDimensionPixelSize(context, DimenRes.popupPadding);
        // A horizontal row, so the items sit side by side, padded at both ends by the popupPadding
        // dimension.
        LinearLayout layout = (LinearLayout) new ViewBuilder<>(new LinearLayout(context))
                .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                .height(ViewGroup.LayoutParams.WRAP_CONTENT)
                .padding(rootPadding, 0, rootPadding, 0, 0)
                .apply(new ViewBuilder.Configurator<LinearLayout>() {
                    @Override
                    public void configure(LinearLayout view) {
                        int backgroundRes = ResourceUtil.resolveAttribute(context, ResColor.popupBackground);
                        ViewCompat.setBackground(view, ContextCompat.getDrawable(view.getContext(), backgroundRes));
                        view.setOrientation(LinearLayout.HORIZONTAL);
                    }
                })
                .build();
        // One TextView per item, added in the order addItem received them.
        for (var item : items) {
            layout.addView(new ViewBuilder<>(new TextView(context))
                    .heightWithUnit(48, 1)
                    .width(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .padding(16, 0, 16, 0, 1)
                    .apply(view -> bindItem(item, view))
                    .build());
        }
        return layout;
    }

    private void bindItem(MenuItem item, TextView view) {
        TextViewCompat.setTextAppearance(view, StyleIds.popupItemText);
        view.setText(item.label);
        view.setGravity(Gravity.CENTER);
        ViewCompat.setBackground(view, ContextCompat.getDrawable(view.getContext(), DrawableRes.popupItemBackground));
        // The wrapper runs the item's callback, if any, and then dismisses this popup.
        view.setOnClickListener(new ItemClickListener(this, item));
    }

    /**
     * 创建 ContextPopup 实例
     *
     * @param context Activity 的上下文，用于创建对话框
     * @return 创建的 ContextPopup 实例
     */
    public static ContextPopup create(@NonNull Context context) {
        return new ContextPopup(context);
    }

    /**
     * 为 ContextPopup 添加可选项
     *
     * @param item 要被添加的菜单项
     */
    public ContextPopup addItem(@NonNull MenuItem item) {
        items.add(item);
        return this;
    }

    /**
     * 关闭对话框
     */
    public void dismiss() {
        // Does nothing when the dialog has not been built yet or is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Show context menu at the coordinates of the given View
     *
     * @param view the view whose location of coordinates is used
     */
    public void showAt(View view) {
        // A second call while the popup is visible is ignored, so the popup keeps its first
        // position.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (dialog == null) {
            dialog = createDialog();
        }
        Window boundingWindow = dialog.getWindow();
        if (boundingWindow != null) {
            var lp = boundingWindow.getAttributes();
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);

            // 偏移 X
            int offsetX = Math.max(viewLocation[0], Dimens.dpToPx(context, 6f));
            // The x offset is the view's left edge, but at least 6 dp; in right-to-left layouts it
            // is replaced by the full measured width.
            offsetX = LayoutDirectionUtils.isRtl(context) ? screenWidth : offsetX;

            // 选择居上还是居下显示，取决于视图的位置
            int offsetY = viewLocation[1];
            // screenHeight >> 1 is half the measured height. With height 2000, status bar 80 and
            // 48 dp = 144 px, a view at y 1500 puts the popup at 1500 - 144 - 80 = 1276, above the
            // view. A view 100 tall at y 300 puts it at 100 - 80 + 300 = 320, just below the
            // view's bottom edge.
            if (offsetY > screenHeight >> 1) {
                offsetY = viewLocation[1] - Dimens.dpToPx(context, 48f) - statusBarHeight;
            } else {
                offsetY = view.getHeight() - statusBarHeight + viewLocation[1];
            }

            // 设置窗口弹出位置
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            // With LEFT|TOP gravity, x and y are offsets from the top-left corner.
            lp.x = offsetX;
            lp.y = offsetY;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Clearing FLAG_DIM_BEHIND keeps whatever is behind the popup undimmed.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            boundingWindow.setAttributes(lp);
        }
        dialog.show();
    }

    /**
     * Fixed label and click callback for one entry; the callback may be null, and then a tap only
     * dismisses the popup.
     */
    public static class MenuItem {
        public final String label;
        public final View.OnClickListener clickListener;

        /**
         * Create one item for {@linkplain ContextPopup}
         *
         * @param label         The text displayed on the item
         * @param clickListener Listens the click event from the text item.
         */
        public MenuItem(String label, View.OnClickListener clickListener) {
            this.label = label;
            this.clickListener = clickListener;
        }
    }
}
