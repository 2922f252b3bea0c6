/*
 * Builds the bar's views in code and adds them to the bottom of the activity's content frame. The
 * static current field keeps at most one bar on screen. show first dismisses any bar already
 * shown, which runs that bar's onDismissedWithoutAction, then builds the new bar and schedules its
 * timeout on the bar's own view. dismiss is the single exit path: it cancels the timeout, removes
 * the view, clears current and runs one of the two Runnables. Everything here touches views and
 * unlocked static state, so it belongs on the UI thread.
 */
package app.popup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.Dimens;

/**
 * A bar at the bottom of the activity with a message and one action button, e.g. "Deleted" /
 * "Undo", or a current choice and "Change". It goes away after a few seconds, when the action is pressed, or when another bar is
 * shown. The action runs only when pressed; the other Runnable runs when the bar goes away
 * without it (the deletion an undo bar holds back is done then).
 */
public class UndoBar {
    /**
     * Milliseconds before the timeout dismisses the bar as not pressed.
     */
    private static final long DURATION = 4000;
    /**
     * The bar on screen, if any. It holds its activity until it is dismissed.
     */
    private static UndoBar current;

    private final Activity activity;
    private final CharSequence message;
    private final CharSequence action;
    private final Runnable onAction;
    private final Runnable onDismissedWithoutAction;
    private View bar;
    /**
     * A single Runnable instance, so dismiss can cancel exactly the post that show made.
     */
    private final Runnable timeout = () -> dismiss(false);

    public UndoBar(Activity activity, int message, int action, Runnable onAction) {
        // The shorter constructors resolve resource ids for the message and action with
        // activity.getText, and pass no dismissal Runnable.
        this(activity, activity.getText(message), activity.getText(action), onAction, null);
    }

    public UndoBar(Activity activity, CharSequence message, int action, Runnable onAction) {
        this(activity, message, activity.getText(action), onAction, null);
    }

    public UndoBar(Activity activity, CharSequence message, CharSequence action, Runnable onAction) {
        this(activity, message, action, onAction, null);
    }

    public UndoBar(Activity activity, CharSequence message, CharSequence action, Runnable onAction,
                         Runnable onDismissedWithoutAction) {
        this.activity = activity;
        this.message = message;
        this.action = action;
        this.onAction = onAction;
        this.onDismissedWithoutAction = onDismissedWithoutAction;
    }

    public void show() {
        // The previous bar's dismissal Runnable runs before this bar appears, so a held-back
        // deletion is finished before a new undo is offered.
        if (current != null) {
            current.dismiss(false);
        }
        ViewGroup root = activity.findViewById(android.R.id.content);
        // With no content frame nothing is shown, and current is left null. Neither Runnable of
        // this bar will ever run.
        if (root == null) {
            return;
        }
        current = this;
        int pad = Dimens.dpToPx(activity, 12);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The left padding is pad plus a third of it. With pad at 24 px, the left is 32 px and the
        // other sides are 12 px.
        layout.setPadding(pad + pad / 3, pad / 2, pad / 2, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF323232);
        background.setCornerRadius(Dimens.dpToPx(activity, 4));
        layout.setBackground(background);
        // Being clickable makes the bar consume touches, so they do not reach the views under it.
        layout.setClickable(true);

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        text.setMaxLines(2);
        // Zero width with weight 1 lets the message take whatever space the button leaves.
        layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView button = new TextView(activity);
        button.setText(action);
        button.setTextColor(0xFF8AB4F8);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(v -> dismiss(true));
        layout.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.setMargins(pad, pad, pad, pad);
        root.addView(layout, lp);
        bar = layout;
        bar.postDelayed(timeout, DURATION);
    }

    private void dismiss(boolean actionPressed) {
        // A second dismiss, from the timeout after a press or from a new show, finds bar null and
        // returns. Each Runnable therefore runs at most once per show.
        if (bar == null) {
            return;
        }
        bar.removeCallbacks(timeout);
        if (bar.getParent() instanceof ViewGroup) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        bar = null;
        // Cleared only while current still points to this bar.
        if (current == this) {
            current = null;
        }
        // The Runnable runs after the view is removed and the state is reset, so it can show
        // another bar.
        Runnable next = actionPressed ? onAction : onDismissedWithoutAction;
        if (next != null) {
            next.run();
        }
    }
}
