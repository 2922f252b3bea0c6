/*
 * Builds RecyclerView row views in code for BaseItemAdapter when it has no layout resource,
 * choosing a shape from a negative view type. Each shape marks its parts with the shared ids
 * below, so a holder can find the title, subtitle, icon or combined text with
 * BaseViewHolder.findView whatever the row's layout. Sizes of -1 and -2 are MATCH_PARENT and
 * WRAP_CONTENT, and colours and text sizes come from theme attributes and dimensions of the row's
 * context.
 */
package app.recycler;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import app.resources.DimenRes;
import app.resources.DrawableRes;
import app.resources.ResColor;
import app.resources.Dimens;
import app.resources.ResourceUtil;
import app.resources.ViewBuilder;

import com.valmeno.support.widget.ImageTextView;

public class ItemViews {
    /**
     * Generated once when the class loads, so every row in the process uses the same ids, and they
     * do not clash with other ids made by generateViewId.
     */
    public static final int titleId = ViewCompat.generateViewId();
    public static final int subtitleId = ViewCompat.generateViewId();
    public static final int iconId = ViewCompat.generateViewId();
    public static final int contentId = ViewCompat.generateViewId();

    /**
     * One line of text with a compound drawable, under contentId; the drawable is tinted and sized
     * to 20dp square, 16dp from the text.
     */
    private static View buildImageTextItem(Context context) {
        return new ViewBuilder<>(new ImageTextView(context))
                .width(-1).height(-2).padding(16, 16, 16, 16, 1)
                .id(contentId)
                .background(ContextCompat.getDrawable(context, DrawableRes.itemBackground))
                .apply(view->{
                    Context context1 = view.getContext();
                    view.setTextColor(ResourceUtil.getAttrColor(context1, ResColor.textColorPrimary));
                    // 16 is Gravity.CENTER_VERTICAL; the text is held to one line ending in an
                    // ellipsis.
                    view.setGravity(16);
                    view.setMaxLines(1);
                    view.setLines(1);
                    view.setEllipsize(TextUtils.TruncateAt.END);
                    view.setDrawableTint(ResourceUtil.getAttrColor(view.getContext(), ResColor.iconTint));
                    view.setCompoundDrawablePadding(Dimens.dpToPx(view.getContext(), 16.0f));
                    view.setDrawableSize(Dimens.dpToPx(view.getContext(), 20.0f), Dimens.dpToPx(view.getContext(), 20.0f));
                    // Unit 0 is pixels, since the dimension is already read in pixels.
                    view.setTextSize(0, ResourceUtil.getDimensionPixelSize(context1, DimenRes.textSizePrimary));
                }).build();
    }

    /**
     * Wraps a 48dp square icon in a full-width frame so the icon can be centered in the row.
     */
    private static View buildIconItem(Context context) {
        FrameLayout container = (FrameLayout) new ViewBuilder<>(new FrameLayout(context))
                .width(-1).height(-2).build();
        ImageView imageView = (ImageView) new ViewBuilder<>(new ImageView(context))
                .size(48, 48, 1).paddingAll(6, 1).id(iconId)
                .background(ContextCompat.getDrawable(context, DrawableRes.iconBackground)).build();
        container.addView(imageView);
        // Copies the icon's size and margins into frame params so a gravity can be set; 17 is
        // Gravity.CENTER.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) imageView.getLayoutParams());
        params.gravity = 17;
        imageView.setLayoutParams(params);
        return container;
    }

    /**
     * One line of title text under titleId, vertically centered and ellipsized at the end.
     */
    private static View buildSingleLineItem(Context context) {
        return new ViewBuilder<>(new TextView(context))
                .width(-1).height(-2).padding(16, 16, 16, 16, 1)
                .id(titleId)
                .background(ContextCompat.getDrawable(context, DrawableRes.itemBackground))
                .apply(view -> {
                    Context context1 = view.getContext();
                    view.setTextColor(ResourceUtil.getAttrColor(context1, ResColor.textColorPrimary));
                    view.setGravity(16);
                    view.setMaxLines(1);
                    view.setTextSize(0, ResourceUtil.getDimensionPixelSize(context1, DimenRes.textSizePrimary));
                    view.setLines(1);
                    view.setEllipsize(TextUtils.TruncateAt.END);
                }).build();
    }

    /**
     * Title and subtitle are built first, then placed either in a vertical LinearLayout or, with
     * an icon, in a RelativeLayout beside it.
     */
    private static View buildTwoLineItem(Context context, boolean icon) {
        TextView titleView = (TextView) new ViewBuilder<>(new TextView(context)).width(-1).height(-2).id(titleId)
                .apply(view -> {
                    Context context1 = view.getContext();
                    view.setTextColor(ResourceUtil.getAttrColor(context1, ResColor.textColorPrimary));
                    view.setMaxLines(1);
                    view.setLines(1);
                    view.setTextSize(0, ResourceUtil.getDimensionPixelSize(context1, DimenRes.textSizePrimary));
                    view.setEllipsize(TextUtils.TruncateAt.END);
                }).build();
        TextView subtitleView = (TextView) new ViewBuilder<>(new TextView(context)).width(-1).height(-2).margin(0, 2, 0, 0, 1).id(subtitleId)
                .apply(view -> {
                    Context context1 = view.getContext();
                    view.setTextColor(ResourceUtil.getAttrColor(context1, ResColor.textColorSecondary));
                    view.setTextSize(0, ResourceUtil.getDimensionPixelSize(context1, DimenRes.textSizeSecondary));
                }).build();
        if (icon) {
            // icon spans the height of the title and subtitle, the texts sit to its end
            ImageView iconView = (ImageView) new ViewBuilder<>(new ImageView(context)).widthWithUnit(20, 1).height(0).id(iconId)
                    .build();
            RelativeLayout container = (RelativeLayout) new ViewBuilder<>(new RelativeLayout(context)).width(-1).height(-2).padding(16, 10, 16, 10, 1)
                    .background(ContextCompat.getDrawable(context, DrawableRes.itemBackground)).build();
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconView.getLayoutParams());
            // Rules 6 and 8 are ALIGN_TOP and ALIGN_BOTTOM; with its height of 0 the icon takes
            // its height from these, running from the title's top to the subtitle's bottom.
            iconParams.addRule(6, titleId);
            iconParams.addRule(8, subtitleId);
            iconView.setLayoutParams(iconParams);
            // This copy keeps only width and height, which is all the title has.
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(titleView.getLayoutParams());
            // END_OF (17) and start margins exist from API 17; older releases use RIGHT_OF (1) and
            // a left margin, giving the same place in left-to-right layouts.
            if (Build.VERSION.SDK_INT >= 17) {
                titleParams.addRule(17, iconId);
                titleParams.setMarginStart(Dimens.dpToPx(context, 16.0f));
            } else {
                titleParams.addRule(1, iconId);
                titleParams.leftMargin = Dimens.dpToPx(context, 16.0f);
            }
            titleView.setLayoutParams(titleParams);
            // Copied as margin params so the subtitle keeps its top margin.
            RelativeLayout.LayoutParams subtitleParams = new RelativeLayout.LayoutParams((ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams());
            // 3 is BELOW, 5 and 7 are ALIGN_LEFT and ALIGN_RIGHT, so the subtitle lies under the
            // title with the same left and right edges.
            subtitleParams.addRule(3, titleId);
            subtitleParams.addRule(5, titleId);
            subtitleParams.addRule(7, titleId);
            subtitleView.setLayoutParams(subtitleParams);
            container.addView(iconView);
            container.addView(titleView);
            container.addView(subtitleView);
            return container;
        }

        LinearLayout container = (LinearLayout) new ViewBuilder<>(new LinearLayout(context)).width(-1).height(-2).padding(16, 10, 16, 10, 1).background(ContextCompat.getDrawable(context, DrawableRes.itemBackground)).build();
        // 1 is LinearLayout.VERTICAL, so the subtitle sits below the title.
        container.setOrientation(1);
        container.addView(titleView);
        container.addView(subtitleView);
        return container;
    }

    /**
     * -5 gives the icon alone, -4 two lines with an icon, -3 two lines, -2 text with a drawable;
     * any other value, such as -1 or 0, gives the single-line row.
     */
    public static View createItemView(Context context, int viewType) {
        switch (viewType) {
            case -5:
                return buildIconItem(context);
            case -4:
            case -3:
                return buildTwoLineItem(context, viewType == -4);
            case -2:
                return buildImageTextItem(context);
            default:
                return buildSingleLineItem(context);
        }
    }
}
