package com.valmeno.support.dialog;

import android.content.Context;

/**
 * The same dialog as DialogBuilder under the short builder names some callers use.
 */
public class AppDialog extends DialogBuilder {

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
}
