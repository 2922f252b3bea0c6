/*
 * Shows a list in a RecyclerView and, on request, swaps it for a placeholder view that is created
 * the first time it is needed, inside the same frame. Subclasses switch between the two with
 * setPlaceholderShown. They can override createPlaceholder to supply the view and
 * onPlaceholderShownChanged to react to each real switch.
 */
package app.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.StringIds;
import app.recycler.SpringEdgeEffectFactory;
import app.resources.ViewDefaults;
import app.resources.ViewFactory;
import app.resources.ViewBuilder;

/**
 * 占位片段
 */
public class PlaceholderFragment extends TitleBarFragment {
    protected boolean placeholderShown = false; // 是否显示占位布局
    protected RecyclerView recyclerView; // 内容视图
    private View placeholder; // 占位布局

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // createContentView must run before ensurePlaceholder, which reads the recycler's parent.
        // A rebuilt view (detach/attach) starts without a placeholder, so it is made again there.
        placeholder = null;
        placeholderShown = false;
        recyclerView = (RecyclerView) new ViewBuilder<>(new RecyclerView(requireContext()))
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .height(ViewGroup.LayoutParams.MATCH_PARENT)
                .build();
        recyclerView.setEdgeEffectFactory(new SpringEdgeEffectFactory());
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // The FrameLayout wrapper gives the placeholder a parent to share with the recycler;
        // ensurePlaceholder adds it there.
        var layout = new FrameLayout(requireContext());
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(recyclerView);
        return layout;
    }

    /**
     * 获取占位布局，如果不存在则会自动创建
     *
     * @return 占位布局
     */
    private View ensurePlaceholder() {
        // The placeholder is added only once for each content view; after that only its visibility
        // changes.
        if (placeholder == null) {
            placeholder = createPlaceholder();
            ((ViewGroup) recyclerView.getParent()).addView(placeholder);
        }
        return placeholder;
    }

    /**
     * 创建占位视图
     */
    protected View createPlaceholder() {
        return ViewFactory.createPlaceholderView(requireContext(), ViewDefaults.placeholderIcon(), getString(StringIds.emptyHint));
    }

    /**
     * 占位视图状态
     *
     * @param shown 是否显示占位视图
     */
    protected void setPlaceholderShown(boolean shown) {
        // A call that repeats the current state returns at once, so onPlaceholderShownChanged
        // fires only on a real change.
        if (shown == placeholderShown) {
            return;
        }
        // Only one of the two views is visible at a time; GONE means the hidden one also takes no
        // space in the frame.
        if (shown) {
            ensurePlaceholder().setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            if (placeholder != null) {
                placeholder.setVisibility(View.GONE);
            }
            recyclerView.setVisibility(View.VISIBLE);
        }
        placeholderShown = shown;
        onPlaceholderShownChanged(shown);
    }

    /**
     * 子类可进一步处理
     *
     * @param shown 是否显示占位布局
     */
    protected void onPlaceholderShownChanged(boolean shown) {
    }
}
