package app.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.resources.DimenRes;
import app.resources.Dimens;
import app.resources.ResourceUtil;
import mark.via.util.TitleBarHelper;
import app.resources.ViewBuilder;

import com.valmeno.support.widget.TitleBar;

/**
 * Fragment 自带 TitleBar，并在 Content 布局中添加 TitleBar 和其它布局
 */
public abstract class TitleBarFragment extends BaseFragment {
    /**
     * This is the vertical root built in onCreateView: the optional title bar first, then the
     * subclass content.
     */
    protected LinearLayout contentLayout;

    /**
     * 是否显示 TitleBar，默认为 true
     *
     * @return 是否显示 TitleBar，默认为 true
     */
    protected boolean shouldShowTitleBar() {
        return true;
    }

    /**
     * 是否需要给 Content 布局添加内边距，默认为 true
     *
     * @return 是否需要给 Content 布局添加内边距，默认为 true
     */
    protected boolean shouldPadContent() {
        return true;
    }

    /**
     * Create the content of this Fragment.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view. This value
     *                           may be null.
     * @return 创建的 Content 布局
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    /**
     * Order matters here. contentLayout is assigned before createContentView runs, so subclasses
     * can use it there. The title bar is added first so it sits above the content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentLayout = (LinearLayout) new ViewBuilder<>(new LinearLayout(requireContext()))
                .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .apply(layout -> layout.setOrientation(LinearLayout.VERTICAL))
                .build();

        // 添加 TitleBar
        if (shouldShowTitleBar()) {
            var titleBar = (TitleBar) new ViewBuilder<>(new TitleBar(requireContext()))
                    .width(ViewGroup.LayoutParams.MATCH_PARENT)
                    .heightWithUnit(ResourceUtil.getDimensionPixelSize(requireContext(), DimenRes.titleBarHeight), 0)
                    .style(TitleBarHelper.STYLE)
                    .apply(this::onConfigureTitleBar)
                    .build();
            contentLayout.addView(titleBar);
        }

        // 添加自身的 Content
        var mainContent = createContentView(inflater, container);
        contentLayout.addView(mainContent);
        // Return the view that applyContentPadding gives back rather than contentLayout directly,
        // so the padding choice is applied.
        return Dimens.applyContentPadding(this, contentLayout, shouldPadContent());
    }

    /**
     * 配置 TitleBar
     */
    protected void onConfigureTitleBar(TitleBar titleBar) {
    }
}
