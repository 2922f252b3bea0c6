package app.popup;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.Dimens;

/**
 * The undo bar: a message and one action along the bottom of the screen for a few seconds. The
 * action runs when tapped; otherwise the closing task runs once the bar goes, also when the next
 * bar replaces it.
 */
public class ConfirmDialog {
    private static final long DURATION_MS = 4000;
    private static ConfirmDialog current;

    private final Activity activity;
    private final String message;
    private final String action;
    private final Runnable onAction;
    private final Runnable onClosedWithoutAction;
    private View bar;

    public ConfirmDialog(Activity activity, String message, String action, Runnable onAction) {
        this(activity, message, action, onAction, null);
    }

    public ConfirmDialog(Activity activity, String message, String action, Runnable onAction, Runnable onClosedWithoutAction) {
        this.activity = activity;
        this.message = message;
        this.action = action;
        this.onAction = onAction;
        this.onClosedWithoutAction = onClosedWithoutAction;
    }

    public void show() {
        if (current != null) {
            current.close(current.onClosedWithoutAction);
        }
        current = this;
        int padding = Dimens.dpToPx(activity, 14);
        LinearLayout layout = new LinearLayout(activity);
        layout.setBackgroundColor(0xFF323232);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setPadding(padding, padding, padding, padding);
        layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView button = new TextView(activity);
        button.setText(action);
        button.setTextColor(0xFF80CBC4);
        button.setPadding(padding, padding, padding, padding);
        button.setOnClickListener(v -> {
            close(null);
            onAction.run();
        });
        layout.addView(button);
        bar = layout;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        layout.postDelayed(() -> close(onClosedWithoutAction), DURATION_MS);
    }

    private void close(Runnable then) {
        if (bar == null) {
            return;
        }
        ((ViewGroup) bar.getParent()).removeView(bar);
        bar = null;
        if (current == this) {
            current = null;
        }
        if (then != null) {
            then.run();
        }
    }
}
