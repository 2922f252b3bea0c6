package com.valmeno.support.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The app's message/input dialog, built on android.app.AlertDialog. Inputs and the checkbox are
 * read back into a Result that each button listener receives.
 */
public class DialogBuilder {

    /**
     * What the dialog held when a button was pressed: the checkbox state and the text of each
     * input, in the order of their indexes (inputs 1 and 2 give a two-item array).
     */
    public static class Result {
        public boolean checked;
        public String[] inputs = new String[0];
    }

    public interface ResultListener {
        void onClick(View view, Result result);
    }

    public interface ClickListener {
        void onClick(View view);
    }

    protected final Context context;
    private CharSequence title;
    private CharSequence message;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    private final SparseArray<EditText> inputs = new SparseArray<>();
    private final LinearLayout content;
    private CheckBox checkBox;
    private int positiveText;
    private ResultListener positiveListener;
    private int negativeText;
    private ResultListener negativeListener;
    private int neutralText;
    private ClickListener neutralListener;
    private String[] items;
    private AdapterView.OnItemClickListener itemListener;

    protected DialogBuilder(Context context) {
        this.context = context;
        this.content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
    }

    public static DialogBuilder with(Context context) {
        return new DialogBuilder(context);
    }

    public DialogBuilder setTitle(int titleRes) {
        return setTitleText(context.getString(titleRes));
    }

    protected DialogBuilder setTitleText(CharSequence text) {
        this.title = text;
        return this;
    }

    public DialogBuilder setMessage(int messageRes) {
        return setMessageText(context.getString(messageRes));
    }

    public DialogBuilder setMessageText(CharSequence text) {
        this.message = text;
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public DialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
        return this;
    }

    public DialogBuilder setPositiveButton(int textRes, ResultListener listener) {
        this.positiveText = textRes;
        this.positiveListener = listener;
        return this;
    }

    public DialogBuilder setNegativeButton(int textRes, ClickListener listener) {
        return setNegativeButtonWithResult(textRes, listener == null ? null : (view, result) -> listener.onClick(view));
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

    /**
     * A list of choices; a click reports the choice's index as the position.
     */
    public DialogBuilder setItems(String[] items, AdapterView.OnItemClickListener listener) {
        this.items = items;
        this.itemListener = listener;
        return this;
    }

    /**
     * Shows the items as a menu that drops down from the anchor instead of as a dialog.
     */
    public void showAsPopup(View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        for (int i = 0; i < items.length; i++) {
            popup.getMenu().add(0, i, i, items[i]);
        }
        popup.setOnMenuItemClickListener(item -> {
            itemListener.onItemClick(null, anchor, item.getItemId(), item.getItemId());
            return true;
        });
        popup.show();
    }

    public DialogBuilder addInput(int index, String text, int hintRes, int lines) {
        return addInput(index, text, context.getString(hintRes), lines);
    }

    /**
     * An input field at the given index, prefilled with text. One line gives a single-line
     * field; more lines give a multi-line field up to that height.
     */
    protected DialogBuilder addInput(int index, String text, CharSequence hint, int lines) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        if (lines <= 1) {
            edit.setSingleLine(true);
        } else {
            edit.setMaxLines(lines);
        }
        edit.setText(text);
        inputs.put(index, edit);
        content.addView(edit);
        return this;
    }

    protected int inputCount() {
        return inputs.size();
    }

    public EditText getInput(int index) {
        return inputs.get(index);
    }

    public DialogBuilder setCheckBox(int textRes, boolean checked) {
        if (checkBox == null) {
            checkBox = new CheckBox(context);
            content.addView(checkBox);
        }
        checkBox.setText(textRes);
        checkBox.setChecked(checked);
        return this;
    }

    private Result collectResult() {
        Result result = new Result();
        result.checked = checkBox != null && checkBox.isChecked();
        result.inputs = new String[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            result.inputs[i] = inputs.valueAt(i).getText().toString();
        }
        return result;
    }

    private DialogInterface.OnClickListener wrap(ResultListener listener) {
        return (dialog, which) -> {
            if (listener != null) {
                listener.onClick(((AlertDialog) dialog).getButton(which), collectResult());
            }
        };
    }

    /**
     * Lets a subclass add to the dialog (a list, for example) just before it is created.
     */
    protected void onBuild(AlertDialog.Builder builder) {
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable);
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        if (content.getChildCount() > 0) builder.setView(content);
        if (positiveText != 0) builder.setPositiveButton(positiveText, wrap(positiveListener));
        if (negativeText != 0) builder.setNegativeButton(negativeText, wrap(negativeListener));
        if (neutralText != 0) builder.setNeutralButton(neutralText, wrap(neutralListener == null ? null : (view, result) -> neutralListener.onClick(view)));
        if (items != null) builder.setItems(items, (dialog, which) -> itemListener.onItemClick(((AlertDialog) dialog).getListView(), null, which, which));
        onBuild(builder);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside);
        dialog.show();
    }
}
