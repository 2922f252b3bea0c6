/*
 * Builds the empty-list placeholder as a single TextView, with the icon drawn as its top compound
 * drawable rather than in a separate ImageView.
 */
package app.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Views that several pages build the same way.
 */
public final class ViewFactory {
    private ViewFactory() {
    }

    /**
     * The view an empty list shows: the text centred in the page, the icon (0 for none) above it,
     * both in the theme's secondary text colour.
     */
    public static TextView createPlaceholderView(Context context, int icon, CharSequence text) {
        TextView view = new TextView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Fills its parent, and gravity centres the text and icon inside it.
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The colour is resolved once and shared by the text and the icon; an unset attribute
        // falls back as in getAttrColor.
        int color = ResourceUtil.getAttrColor(context, android.R.attr.textColorSecondary);
        view.setTextColor(color);
        if (icon != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, icon);
            if (drawable != null) {
                // mutate keeps the tint off other users of the same drawable resource.
                drawable = drawable.mutate();
                drawable.setTint(color);
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
                // 12 dp between the icon and the text.
                view.setCompoundDrawablePadding(Dimens.dpToPx(context, 12));
            }
        }
        return view;
    }
}
