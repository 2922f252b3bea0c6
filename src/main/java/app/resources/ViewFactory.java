package app.resources;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Views the pages build in code.
 */
public final class ViewFactory {
    private ViewFactory() {
    }

    /**
     * A centred text with an icon above it, what an empty list shows.
     */
    public static TextView createPlaceholderView(Context context, int icon, CharSequence text) {
        TextView view = new TextView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, icon, 0, 0);
        view.setCompoundDrawablePadding(Dimens.dpToPx(context, 12));
        return view;
    }
}
