package com.valmeno.support.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The same dialog as DialogBuilder under the short builder names some callers use.
 */
public class AppDialog extends DialogBuilder {

    private String[] choices;
    private int checkedChoice = -1;
    private AdapterView.OnItemClickListener choiceListener;

    private AppDialog(Context context) {
        super(context);
    }

    public static AppDialog with(Context context) {
        return new AppDialog(context);
    }

    public AppDialog title(int titleRes) {
        setTitle(titleRes);
        return this;
    }

    public AppDialog titleText(String title) {
        setTitleText(title);
        return this;
    }

    public AppDialog message(String message) {
        setMessageText(message);
        return this;
    }

    public AppDialog cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    public AppDialog positiveButton(int textRes, ResultListener listener) {
        setPositiveButton(textRes, listener);
        return this;
    }

    public AppDialog negativeButton(int textRes, ClickListener listener) {
        setNegativeButton(textRes, listener);
        return this;
    }

    public AppDialog negativeResultButton(int textRes, ResultListener listener) {
        setNegativeButtonWithResult(textRes, listener);
        return this;
    }

    public AppDialog checkBox(int textRes, boolean checked) {
        setCheckBox(textRes, checked);
        return this;
    }

    /**
     * Adds the next input field, with a hint text and a height in lines.
     */
    public AppDialog input(String text, String hint, int lines) {
        addInput(inputCount(), text, hint, lines);
        return this;
    }

    /**
     * A list of choices with one checked (-1: none). A tap reports the row to the listener as a
     * list click (parent, row view, position, position) and closes the dialog.
     */
    public AppDialog singleChoiceItems(String[] items, int checked, AdapterView.OnItemClickListener listener) {
        this.choices = items;
        this.checkedChoice = checked;
        this.choiceListener = listener;
        return this;
    }

    /**
     * Shows the dialog for a tap on the anchor view (the dialog is centred like any other).
     */
    public void showAt(View anchor) {
        show();
    }

    @Override
    protected void onBuild(AlertDialog.Builder builder) {
        if (choices == null) {
            return;
        }
        builder.setSingleChoiceItems(choices, checkedChoice, (dialog, which) -> {
            ListView list = ((AlertDialog) dialog).getListView();
            if (choiceListener != null) {
                choiceListener.onItemClick(list, list.getChildAt(which - list.getFirstVisiblePosition()), which, which);
            }
            dialog.dismiss();
        });
    }
}
