/*
 * Wraps one DialogBuilder made for the context and forwards title, message, plain items and
 * single-choice items unchanged, returning this so calls chain; show, showAt and showAtOffset end
 * the chain. Only the two buttons differ. Each ButtonListener is adapted to the builder's
 * two-argument button callback: the second argument is dropped, and the listener gets a Handle
 * whose dismiss calls this same builder's dismiss.
 */
package com.valmeno.support.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

/**
 * DialogBuilder's dialog for callers whose confirm buttons take a handle of the dialog instead of
 * its inputs.
 */
public class PopupDialog {

    /**
     * The shown dialog, as a button listener sees it.
     */
    public interface Handle {
        void dismiss();
    }

    public interface ButtonListener {
        void onClick(View view, Handle dialog);
    }

    private final DialogBuilder builder;

    private PopupDialog(Context context) {
        builder = DialogBuilder.with(context);
    }

    public static PopupDialog with(Context context) {
        return new PopupDialog(context);
    }

    public PopupDialog setTitle(int titleRes) {
        builder.setTitle(titleRes);
        return this;
    }

    public PopupDialog setMessage(int messageRes) {
        builder.setMessage(messageRes);
        return this;
    }

    public PopupDialog setItems(String[] items, AdapterView.OnItemClickListener listener) {
        builder.setItems(items, listener);
        return this;
    }

    public PopupDialog setSingleChoiceItems(String[] items, int checked, AdapterView.OnItemClickListener listener) {
        builder.setSingleChoiceItems(items, checked, listener);
        return this;
    }

    public PopupDialog setPositiveButton(int textRes, ButtonListener listener) {
        // A null listener stays null for the builder. Otherwise the result argument is ignored and
        // builder::dismiss becomes the Handle, which works because Handle has a single method.
        builder.setPositiveButton(textRes, listener == null ? null : (view, result) -> listener.onClick(view, builder::dismiss));
        return this;
    }

    public PopupDialog setNegativeButton(int textRes, ButtonListener listener) {
        // This is the same adaptation as the positive button, but through
        // setNegativeButtonWithResult, so both buttons call back with the view and a dismiss
        // handle.
        builder.setNegativeButtonWithResult(textRes, listener == null ? null : (view, result) -> listener.onClick(view, builder::dismiss));
        return this;
    }

    public void show() {
        builder.show();
    }

    public void showAt(View anchor) {
        builder.showAt(anchor);
    }

    public void showAtOffset(View anchor, int dx, int dy) {
        builder.showAtOffset(anchor, dx, dy);
    }
}
