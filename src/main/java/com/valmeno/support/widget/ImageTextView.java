/*
 * Runs every compound drawable, relative or absolute, through sized before TextView stores it, so
 * bounds are set in one place. setDrawableSize stores the size, then re-sets the current relative
 * drawables so the new size reaches them too.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose compound drawables share one tint and, when set, one size.
 */
public class ImageTextView extends TextView {
    /**
     * A size is forced only when both fields are above 0; -1, 0 or any negative value leaves each
     * drawable at its existing or intrinsic bounds.
     */
    private int drawableWidth = -1;
    private int drawableHeight = -1;

    public ImageTextView(Context context) {
        super(context);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableTint(int color) {
        setCompoundDrawableTintList(ColorStateList.valueOf(color));
    }

    /**
     * Sizes the compound drawables set from now on (and the current ones) to width x height pixels.
     */
    public void setDrawableSize(int width, int height) {
        drawableWidth = width;
        drawableHeight = height;
        Drawable[] d = getCompoundDrawablesRelative();
        // Re-setting the same drawables sends them through the overridden setter, and so through
        // sized.
        setCompoundDrawablesRelative(d[0], d[1], d[2], d[3]);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(sized(left), sized(top), sized(right), sized(bottom));
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(sized(start), sized(top), sized(end), sized(bottom));
    }

    private Drawable sized(Drawable d) {
        if (d != null) {
            // Clearing the size later does not restore drawables that already got these bounds,
            // since their bounds are no longer empty.
            if (drawableWidth > 0 && drawableHeight > 0) {
                d.setBounds(0, 0, drawableWidth, drawableHeight);
            } else if (d.getBounds().isEmpty()) {
                // setCompoundDrawables draws with the bounds it is given; unset bounds use the
                // drawable's own size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
        }
        return d;
    }
}
