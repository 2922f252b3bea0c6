package com.valmeno.support.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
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
}
