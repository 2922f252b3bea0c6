/*
 * Builds an android.app.AlertDialog from state collected by chained setters; nothing is created
 * until show(). Inputs, the checkbox and a message shown above a list go into one vertical
 * LinearLayout, unless setView supplies other content. Button listeners receive a Result read from
 * the fields at click time, and list taps go to an OnItemClickListener with the position or a menu
 * id as the row id. showAtOffset positions the dialog's window next to an anchor, and dismiss
 * closes the last dialog built.
 */
package com.valmeno.support.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's message/input/list dialog, built on android.app.AlertDialog. Inputs and the checkbox
 * are read back into a Result that each button listener receives. A tap on a list row reports the
 * row to an AdapterView.OnItemClickListener and closes the dialog.
 */
public class DialogBuilder {

    /**
     * What the dialog held when a button was pressed: the checkbox state and the text of each
     * input, in the order the inputs were added. inputs and values are the same array.
     */
    public static class Result {
        public boolean checked;
        /**
         * Starts as an empty array, so a dialog without inputs reports length 0, not null.
         */
        public String[] inputs = new String[0];
        public String[] values = inputs;
    }

    public interface ResultListener {
        void onClick(View view, Result result);
    }

    public interface ClickListener {
        void onClick(View view);
    }

    public interface InputConfigurator {
        void configure(View input);
    }

    /**
     * A row of a menu list; its id is handed to the click listener as the row id.
     */
    public static class MenuItem {
        private final int id;
        private final String title;

        public MenuItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    protected final Context context;
    private CharSequence title;
    private CharSequence message;
    /**
     * Both default to true; an outside tap cancels only when both are true.
     */
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    /**
     * Kept parallel to inputs, index for index; getInput uses indexOf, so with a duplicate id the
     * first field added wins.
     */
    private final List<Integer> inputIds = new ArrayList<>();
    private final List<EditText> inputs = new ArrayList<>();
    /**
     * Holds the inputs, the checkbox and the message above a list; it is used only when no custom
     * view is set.
     */
    private final LinearLayout content;
    private View customView;
    private CheckBox checkBox;
    /**
     * 0 means no button; show() adds a button only for a non-zero resource id.
     */
    private int positiveText;
    private ResultListener positiveListener;
    private int negativeText;
    private ResultListener negativeListener;
    private int neutralText;
    private ClickListener neutralListener;
    private CharSequence[] listItems;
    /**
     * Null makes each row's id its position; setMenuItems fills it with the items' ids.
     */
    private long[] listIds;
    private boolean singleChoice;
    /**
     * -1 means no row is checked.
     */
    private int checkedItem = -1;
    private AdapterView.OnItemClickListener itemListener;
    /**
     * Created on the first show with a list and a message, then reused.
     */
    private TextView messageView;
    /**
     * The dialog from the most recent show(); dismiss() acts on it.
     */
    private AlertDialog dialog;

    protected DialogBuilder(Context context) {
        this.context = context;
        this.content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // 20 dp in pixels, truncated; the top uses half of that and the bottom none.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
    }

    public static DialogBuilder with(Context context) {
        return new DialogBuilder(context);
    }

    /**
     * Same as with(); both return a new DialogBuilder.
     */
    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    public DialogBuilder setTitle(int titleRes) {
        // The resource is resolved to text right away.
        return setTitleText(context.getString(titleRes));
    }

    public DialogBuilder setTitle(CharSequence text) {
        return setTitleText(text);
    }

    public DialogBuilder setTitleRes(int titleRes) {
        return setTitle(titleRes);
    }

    public DialogBuilder title(int titleRes) {
        return setTitle(titleRes);
    }

    public DialogBuilder setTitleText(CharSequence text) {
        this.title = text;
        return this;
    }

    public DialogBuilder setMessage(int messageRes) {
        return setMessageText(context.getString(messageRes));
    }

    public DialogBuilder setMessage(CharSequence text) {
        return setMessageText(text);
    }

    public DialogBuilder setMessageRes(int messageRes) {
        return setMessage(messageRes);
    }

    public DialogBuilder message(int messageRes) {
        return setMessage(messageRes);
    }

    /**
     * A line of text above the dialog's choices or inputs.
     */
    public DialogBuilder description(int textRes) {
        return setMessage(textRes);
    }

    public DialogBuilder setMessageText(CharSequence text) {
        this.message = text;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogBuilder cancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }

    public DialogBuilder cancelableOutside(boolean cancel) {
        return setCanceledOnTouchOutside(cancel);
    }

    /**
     * The dialog's content instead of the built-in inputs.
     */
    public DialogBuilder setView(View view) {
        this.customView = view;
        return this;
    }

    public DialogBuilder setPositiveButton(int textRes, ResultListener listener) {
        this.positiveText = textRes;
        this.positiveListener = listener;
        return this;
    }

    public DialogBuilder positiveButton(int textRes, ResultListener listener) {
        return setPositiveButton(textRes, listener);
    }

    public DialogBuilder setNegativeButton(int textRes, ClickListener listener) {
        // Wraps the ClickListener into a ResultListener that drops the Result; null stays null, so
        // the button still shows and closes the dialog without a callback.
        return setNegativeButtonWithResult(textRes, listener == null ? null : (view, result) -> listener.onClick(view));
    }

    public DialogBuilder negativeButton(int textRes, ClickListener listener) {
        return setNegativeButton(textRes, listener);
    }

    public DialogBuilder setNegativeButtonWithResult(int textRes, ResultListener listener) {
        this.negativeText = textRes;
        this.negativeListener = listener;
        return this;
    }

    public DialogBuilder setNeutralButton(int textRes, ClickListener listener) {
        this.neutralText = textRes;
        this.neutralListener = listener;
        return this;
    }

    public DialogBuilder addInput(int id, String text, int hintRes, int lines) {
        return addInput(id, text, context.getString(hintRes), lines);
    }

    /**
     * An input field known by id, prefilled with text. One line gives a single-line field; more
     * lines give a multi-line field up to that height. Results list the inputs in the order they
     * were added.
     */
    public DialogBuilder addInput(int id, String text, CharSequence hint, int lines) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        // Zero or negative counts as one line.
        if (lines <= 1) {
            edit.setSingleLine(true);
        } else {
            edit.setMaxLines(lines);
        }
        edit.setText(text);
        inputIds.add(id);
        inputs.add(edit);
        content.addView(edit);
        return this;
    }

    public DialogBuilder addInput(String text, String hint, int lines) {
        // The id is the current field count, so auto ids run 0, 1, 2; an explicit id equal to a
        // later auto id makes getInput return the earlier field.
        return addInput(inputCount(), text, hint, lines);
    }

    public DialogBuilder addInput(String text, int hintRes, int lines) {
        return addInput(inputCount(), text, hintRes, lines);
    }

    public DialogBuilder addEditText(int id, String text, String hint, int lines) {
        return addInput(id, text, hint, lines);
    }

    public DialogBuilder input(int id, String text, String hint, int lines) {
        return addInput(id, text, hint, lines);
    }

    public DialogBuilder input(String text, String hint, int lines) {
        return addInput(text, hint, lines);
    }

    public DialogBuilder input(String text, int hintRes, int lines) {
        return addInput(text, hintRes, lines);
    }

    /**
     * Hands the input with the id to the configurator (no call when there is none).
     */
    public DialogBuilder configureInput(int id, InputConfigurator configurator) {
        EditText edit = getInput(id);
        if (edit != null) {
            // Runs right away on the field, before show, so settings made here are in place when
            // the dialog opens.
            configurator.configure(edit);
        }
        return this;
    }

    protected int inputCount() {
        return inputs.size();
    }

    public EditText getInput(int id) {
        int index = inputIds.indexOf(id);
        // indexOf boxes the id and compares by value, returning the first match or -1.
        return index < 0 ? null : inputs.get(index);
    }

    public DialogBuilder setCheckBox(int textRes, boolean checked) {
        return setCheckBox(context.getString(textRes), checked);
    }

    /**
     * A checkbox with the label under the content; a null label shows none.
     */
    public DialogBuilder setCheckBox(CharSequence label, boolean checked) {
        if (label == null) {
            return this;
        }
        // There is only one checkbox; later calls relabel it. It joins content at the first call,
        // after the inputs added before it.
        if (checkBox == null) {
            checkBox = new CheckBox(context);
            content.addView(checkBox);
        }
        checkBox.setText(label);
        checkBox.setChecked(checked);
        return this;
    }

    public DialogBuilder setItems(String[] items, AdapterView.OnItemClickListener listener) {
        this.listItems = items;
        // Clears listIds and the single-choice flag, so setMenuItems and setSingleChoiceItems must
        // set theirs after this call.
        this.listIds = null;
        this.singleChoice = false;
        this.itemListener = listener;
        return this;
    }

    /**
     * A menu of items; a tap reports the item's id as the row id.
     */
    public DialogBuilder setMenuItems(List<? extends MenuItem> items, AdapterView.OnItemClickListener listener) {
        String[] titles = new String[items.size()];
        long[] ids = new long[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
            // The int id is widened to long for the row id.
            ids[i] = items.get(i).getId();
        }
        setItems(titles, listener);
        // Set after setItems, because setItems clears it.
        this.listIds = ids;
        return this;
    }

    /**
     * A list of choices with one checked (-1: none).
     */
    public DialogBuilder setSingleChoiceItems(String[] items, int checked, AdapterView.OnItemClickListener listener) {
        setItems(items, listener);
        this.singleChoice = true;
        this.checkedItem = checked;
        return this;
    }

    public DialogBuilder setSingleChoiceItems(int arrayRes, int checked, AdapterView.OnItemClickListener listener) {
        return setSingleChoiceItems(context.getResources().getStringArray(arrayRes), checked, listener);
    }

    public DialogBuilder singleChoiceItems(String[] items, int checked, AdapterView.OnItemClickListener listener) {
        return setSingleChoiceItems(items, checked, listener);
    }

    public DialogBuilder singleChoiceItems(int arrayRes, int checked, AdapterView.OnItemClickListener listener) {
        return setSingleChoiceItems(arrayRes, checked, listener);
    }

    private Result collectResult() {
        Result result = new Result();
        // False when no checkbox was added.
        result.checked = checkBox != null && checkBox.isChecked();
        result.inputs = new String[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            result.inputs[i] = inputs.get(i).getText().toString();
        }
        // Both fields point at the same new array.
        result.values = result.inputs;
        return result;
    }

    private DialogInterface.OnClickListener wrap(ResultListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                // The Result is read at click time, so it holds what the user typed; the platform
                // closes the dialog after a button click, whether or not a listener is set.
                listener.onClick(((AlertDialog) dialog).getButton(which), collectResult());
            }
        };
    }

    private void onListClick(DialogInterface dialogInterface, int which) {
        ListView list = ((AlertDialog) dialogInterface).getListView();
        if (itemListener != null) {
            // getChildAt counts only visible rows, so the index is the position minus the first
            // visible one (position 7 with first visible 5 gives child 2); a row off screen gives
            // null.
            View row = list == null ? null : list.getChildAt(which - list.getFirstVisiblePosition());
            itemListener.onItemClick(list, row, which, listIds == null ? which : listIds[which]);
        }
        // Every tap closes the dialog, single-choice lists included.
        dialogInterface.dismiss();
    }

    /**
     * Lets a subclass add to the dialog just before it is created.
     */
    protected void onBuild(AlertDialog.Builder builder) {
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable);
        // A null title leaves the dialog without one.
        if (title != null) builder.setTitle(title);
        if (message != null) {
            // Without a list, the text uses AlertDialog's own message area.
            if (listItems == null) {
                builder.setMessage(message);
            } else {
                // An AlertDialog shows either a message or a list, so the text goes above it.
                if (messageView == null) {
                    messageView = new TextView(context);
                    // Index 0 places the text above any inputs and the checkbox.
                    content.addView(messageView, 0);
                }
                messageView.setText(message);
            }
        }
        // A custom view replaces content, so inputs, the checkbox and the list message are not
        // shown.
        if (customView != null) {
            builder.setView(customView);
        } else if (content.getChildCount() > 0) {
            builder.setView(content);
        }
        if (listItems != null) {
            if (singleChoice) {
                builder.setSingleChoiceItems(listItems, checkedItem, this::onListClick);
            } else {
                builder.setItems(listItems, this::onListClick);
            }
        }
        // Each button is added only when its text resource is non-zero.
        if (positiveText != 0) builder.setPositiveButton(positiveText, wrap(positiveListener));
        if (negativeText != 0) builder.setNegativeButton(negativeText, wrap(negativeListener));
        if (neutralText != 0) {
            builder.setNeutralButton(neutralText, (d, which) -> {
                if (neutralListener != null) {
                    neutralListener.onClick(((AlertDialog) d).getButton(which));
                }
            });
        }
        // Called last, so a subclass can change anything set above.
        onBuild(builder);
        // Each show builds a new AlertDialog, and dialog then refers to it.
        dialog = builder.create();
        // Example: cancelable false with canceledOnTouchOutside true gives false, so outside taps
        // never cancel a dialog that cannot be cancelled.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
        dialog.show();
    }

    /**
     * Shows the dialog next to the anchor view: below it, starting at its left edge.
     */
    public void showAt(View anchor) {
        showAtOffset(anchor, 0, 0);
    }

    public void showAsPopup(View anchor) {
        showAt(anchor);
    }

    /**
     * Shows the dialog below the anchor view, moved by dx and dy pixels.
     */
    public void showAtOffset(View anchor, int dx, int dy) {
        show();
        // Read after show, when the window exists, so the attribute changes below apply to the
        // dialog on screen.
        Window window = dialog.getWindow();
        if (window == null || anchor == null) {
            return;
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        WindowManager.LayoutParams lp = window.getAttributes();
        // LEFT|TOP makes x and y offsets from the top-left corner instead of from the center.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        // The x offset is clamped at 0, so the dialog never starts left of the screen.
        lp.x = Math.max(0, location[0] + dx);
        // Screen y minus the visible frame's top, plus the anchor's height, gives the anchor's
        // bottom in window space: anchor at 300 with frame top 60 and height 48 gives 288, then dy
        // is added and the result clamped at 0.
        lp.y = Math.max(0, location[1] - frame.top + anchor.getHeight() + dy);
        window.setAttributes(lp);
    }

    /**
     * Closes the dialog if it is showing.
     */
    public void dismiss() {
        // Does nothing if show() never ran or the dialog is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
