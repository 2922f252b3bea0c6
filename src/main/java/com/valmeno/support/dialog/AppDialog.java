/*
 * A DialogBuilder subclass whose chained methods return AppDialog, so a call chain keeps the
 * subclass type and ends in a variable that can be shown and dismissed later. Every method sets
 * state on the base class and returns this; showing, layout and results all work as in
 * DialogBuilder. with() is the only way to create one.
 */
package com.valmeno.support.dialog;

import android.content.Context;

/**
 * The same dialog as DialogBuilder, for callers that keep it in a variable: its short builder
 * names give back an AppDialog, and the dialog can be shown and dismissed later (a message that
 * stays while work runs, for example).
 */
public class AppDialog extends DialogBuilder {

    /**
     * Private, so with() is the only way to get an instance.
     */
    private AppDialog(Context context) {
        super(context);
    }

    public static AppDialog with(Context context) {
        return new AppDialog(context);
    }

    @Override
    public AppDialog title(int titleRes) {
        setTitle(titleRes);
        return this;
    }

    public AppDialog titleText(String title) {
        setTitleText(title);
        return this;
    }

    @Override
    public AppDialog message(int messageRes) {
        setMessage(messageRes);
        return this;
    }

    /**
     * The String overload, next to the int resource form above.
     */
    public AppDialog message(String message) {
        setMessageText(message);
        return this;
    }

    @Override
    public AppDialog cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }

    @Override
    public AppDialog cancelableOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    @Override
    public AppDialog positiveButton(int textRes, ResultListener listener) {
        setPositiveButton(textRes, listener);
        return this;
    }

    /**
     * The ClickListener form ignores the Result; negativeResultButton below passes the Result on.
     */
    @Override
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
    @Override
    public AppDialog input(String text, String hint, int lines) {
        // The id is the number of inputs added so far, so these fields get ids 0, 1, 2 in order
        // and getInput(0) finds the first.
        addInput(text, hint, lines);
        return this;
    }
}
