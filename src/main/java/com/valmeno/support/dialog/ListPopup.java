/*
 * Builds a chainable menu list on top of one DialogBuilder made for the given context. Each setter
 * forwards to that builder and returns this, and showAt (or its alias show) then displays the list
 * at the anchor, so the title and rows must be set before showing. Rows come either as Item
 * objects or as a plain string array. The caller's OnItemClickListener is adapted by method
 * reference to the builder's own listener type.
 */
package com.valmeno.support.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

/**
 * A menu list shown next to a view, made with DialogBuilder. A tap reports the row, with the
 * item's index as the row id, and closes the list.
 */
public class ListPopup {

    /**
     * A row: the index that a tap reports, and its text.
     */
    public static class Item extends DialogBuilder.MenuItem {
        public Item(int index, String title) {
            super(index, title);
        }

        public int getIndex() {
            // The index given to the constructor is stored as the menu item's id, so this returns
            // that same value.
            return getId();
        }
    }

    /**
     * A tap on a row. The list view comes as a raw AdapterView, the way the callers declare it.
     */
    @SuppressWarnings("rawtypes")
    public interface OnItemClickListener {
        void onItemClick(AdapterView parent, View view, int position, long id);
    }

    private final DialogBuilder builder;

    private ListPopup(Context context) {
        builder = DialogBuilder.with(context);
    }

    /**
     * create and with are the same factory: each call makes a new ListPopup with its own builder.
     */
    public static ListPopup create(Context context) {
        return new ListPopup(context);
    }

    public static ListPopup with(Context context) {
        return new ListPopup(context);
    }

    public ListPopup setTitle(int titleRes) {
        builder.setTitle(titleRes);
        return this;
    }

    public ListPopup setListItems(List<Item> items, OnItemClickListener listener) {
        // Evaluating listener::onItemClick on a null listener throws NullPointerException here, so
        // a listener is required.
        builder.setMenuItems(items, listener::onItemClick);
        return this;
    }

    public ListPopup items(List<Item> items, OnItemClickListener listener) {
        return setListItems(items, listener);
    }

    public ListPopup setItems(String[] items, OnItemClickListener listener) {
        builder.setItems(items, listener::onItemClick);
        return this;
    }

    public void showAt(View anchor) {
        builder.showAt(anchor);
    }

    public void show(View anchor) {
        showAt(anchor);
    }
}
