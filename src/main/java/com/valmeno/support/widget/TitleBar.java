package com.valmeno.support.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mark.via.gip.R;

/**
 * A page's top bar: a back button, which leaves the page as the Back key does, and the title.
 */
public class TitleBar extends LinearLayout {
    private final ImageView backButton;
    private final TextView titleView;

    public TitleBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.title_bar_padding);

        backButton = new ImageView(context);
        backButton.setImageResource(R.drawable.title_bar_back);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setContentDescription(context.getString(R.string.title_bar_back));
        backButton.setOnClickListener(v -> {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).onBackPressed();
            }
        });
        addView(backButton, new LayoutParams(getResources().getDimensionPixelSize(R.dimen.title_bar_height), LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(0, 0, padding, 0);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Adds a button at the end of the bar: the action's icon, or its title when it has none.
     */
    public void addAction(Action action, View.OnClickListener listener) {
        TextView button = new TextView(getContext());
        if (action.icon != null) {
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(action.icon, null, null, null);
        } else {
            button.setText(action.title);
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.title_bar_padding) / 2;
        button.setGravity(Gravity.CENTER);
        button.setPadding(padding, 0, padding, 0);
        button.setId(action.id);
        button.setContentDescription(action.title);
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /**
     * Colours the title and the back icon, for bars drawn on a coloured background.
     */
    public void setContentColor(int color) {
        titleView.setTextColor(color);
        backButton.setImageTintList(ColorStateList.valueOf(color));
    }

    /**
     * A button of the bar. The mode is kept for callers that pass one; every action shows the same.
     */
    public static class Action {
        final int id;
        final Drawable icon;
        final CharSequence title;

        public Action(int id, int mode, Drawable icon, CharSequence title) {
            this.id = id;
            this.icon = icon;
            this.title = title;
        }

        public static Action create(Context context, int iconRes, int titleRes) {
            return new Action(View.generateViewId(), 0, context.getDrawable(iconRes), context.getString(titleRes));
        }
    }
}
