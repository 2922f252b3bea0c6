/*
 * Builds a horizontal bar whose children stay in the order they were added: a back button, a title
 * that takes the spare width, then whatever a page adds. Icon buttons are also kept in iconViews,
 * so setContentColor can tint them. Actions are kept in actionViews, so setActionEnabled can find
 * them by the order they were added. contentColor is remembered, so buttons added after the colour
 * is set get it too. Custom views go right after the title, while buttons and actions are
 * appended, which keeps them at the end.
 */
package com.valmeno.support.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;

/**
 * A page's top bar: a back button, which leaves the page as the Back key does, the title, and
 * after it the views and buttons a page adds (custom views share the room the title leaves;
 * actions and icon buttons line up at the end).
 */
public class TitleBar extends LinearLayout {

    /**
     * A button of the bar: an icon (the title becomes its description) or, without an icon, the
     * title as text. The mode is kept for the page that made it.
     */
    public static class Action {
        /**
         * A positive id becomes the view's id in addAction; zero or less leaves the view without
         * an id of its own.
         */
        private final int id;
        private final int mode;
        private final Drawable icon;
        private final CharSequence title;

        public Action(int id, int mode, Drawable icon, CharSequence title) {
            this.id = id;
            this.mode = mode;
            this.icon = icon;
            this.title = title;
        }

        public static Action create(Context context, int icon, int title) {
            // View.generateViewId never returns zero or less, so addAction always applies this id;
            // the mode is always 0 here.
            return new Action(View.generateViewId(), 0, context.getDrawable(icon), context.getString(title));
        }

        public int getId() {
            return id;
        }

        public int getMode() {
            return mode;
        }

        public Drawable getIcon() {
            return icon;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    private final ImageView backButton;
    private final TextView titleView;
    private final List<View> actionViews = new ArrayList<>();
    private final List<ImageView> iconViews = new ArrayList<>();
    private final int buttonSize;
    private final int padding;
    private ColorStateList contentColor;

    public TitleBar(Context context) {
        this(context, null);
    }

    /**
     * For a bar written in a layout (the scanner's).
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        padding = getResources().getDimensionPixelSize(R.dimen.title_bar_padding);
        // Buttons are as wide as the bar's height dimension, so icon buttons come out square when
        // the bar is that tall.
        buttonSize = getResources().getDimensionPixelSize(R.dimen.title_bar_height);

        backButton = new ImageView(context);
        backButton.setImageResource(R.drawable.title_bar_back);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setContentDescription(context.getString(R.string.title_bar_back));
        // Only an Activity context can be told to go back; with any other context, such as a
        // wrapper around an activity, the click does nothing.
        backButton.setOnClickListener(v -> {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        // The back button is tinted along with the icons but is not an action, so index 0 in
        // setActionEnabled is the first added action, not this button.
        addView(backButton, new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT));
        iconViews.add(backButton);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(0, 0, padding, 0);
        // Zero width with weight 1 makes the title take whatever width the fixed-size views leave,
        // so views appended later keep their own size at the end and a long title is ellipsized.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        // Showing the title again undoes addCustomView hiding it; the title and any custom views
        // then split the spare width equally.
        titleView.setVisibility(VISIBLE);
    }

    /**
     * Colours the title, the icons and the text buttons, for bars drawn on a coloured background.
     */
    public void setContentColor(int color) {
        // Kept so that createIconButton and addAction colour buttons added after this call; the
        // loops below recolour the views already present.
        contentColor = ColorStateList.valueOf(color);
        titleView.setTextColor(color);
        for (ImageView icon : iconViews) {
            icon.setImageTintList(contentColor);
        }
        // Only text actions need a text colour; icon actions are already in iconViews and were
        // tinted above.
        for (View view : actionViews) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            }
        }
    }

    /**
     * An icon button at the end of the bar, described by the string for accessibility.
     */
    public ImageView addIconButton(int icon, int contentDescription, View.OnClickListener listener) {
        // Goes through createIconButton, so it is tinted with the bar, but it is not put in
        // actionViews, so setActionEnabled never counts it.
        ImageView button = createIconButton(getContext().getDrawable(icon), getContext().getString(contentDescription));
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT));
        return button;
    }

    /**
     * A view that takes the room after the title; an empty title gives its room up.
     */
    public void addCustomView(View view) {
        // The check runs only at this call, and a later setTitle shows the title again. With an
        // empty title the custom view gets all the spare width; otherwise the title and the view,
        // both weight 1, get half each.
        if (TextUtils.isEmpty(titleView.getText())) {
            titleView.setVisibility(GONE);
        }
        // Inserted directly after the title rather than appended, so it sits before buttons
        // already added; adding A and then B gives the order title, B, A.
        addView(view, indexOfChild(titleView) + 1, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Adds the action's button at the end of the bar.
     */
    public View addAction(Action action, View.OnClickListener listener) {
        View view;
        // With an icon, the title becomes the content description. Without one, the title is the
        // visible text, and the button is as wide as that text plus the padding on each side.
        if (action.getIcon() != null) {
            view = createIconButton(action.getIcon(), action.getTitle());
            addView(view, new LayoutParams(buttonSize, LayoutParams.MATCH_PARENT));
        } else {
            TextView text = new TextView(getContext());
            text.setText(action.getTitle());
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            text.setPadding(padding, 0, padding, 0);
            text.setBackgroundResource(R.drawable.item_background);
            // contentColor exists only after setContentColor; until then the text keeps the
            // TextView's default colour.
            if (contentColor != null) {
                text.setTextColor(contentColor);
            }
            view = text;
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        if (action.getId() > 0) {
            view.setId(action.getId());
        }
        view.setOnClickListener(listener);
        // Kept in the order added, icon or text alike, and this order is the index
        // setActionEnabled takes: the first addAction call is index 0.
        actionViews.add(view);
        return view;
    }

    /**
     * Enables or greys out the action at the index (the order the actions were added in).
     */
    public void setActionEnabled(int index, boolean enabled) {
        // An index outside the added actions is ignored rather than throwing.
        if (index < 0 || index >= actionViews.size()) {
            return;
        }
        View view = actionViews.get(index);
        view.setEnabled(enabled);
        // Disabling also fades the view to 40% opacity, so the greyed state shows without a
        // disabled drawable; enabling restores full opacity.
        view.setAlpha(enabled ? 1f : 0.4f);
    }

    private ImageView createIconButton(Drawable icon, CharSequence description) {
        ImageView button = new ImageView(getContext());
        button.setImageDrawable(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(description);
        button.setBackgroundResource(R.drawable.icon_background);
        if (contentColor != null) {
            button.setImageTintList(contentColor);
        }
        // Registered here so that a later setContentColor reaches buttons from both addIconButton
        // and addAction.
        iconViews.add(button);
        return button;
    }
}
