/*
 * Forwards a tap on a popup item to the item's own listener, when it has one, and then always
 * dismisses the owning popup.
 */
package app.popup;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final ContextPopup popup;
    final ContextPopup.MenuItem item;

    ItemClickListener(ContextPopup contextPopup, ContextPopup.MenuItem item) {
        this.popup = contextPopup;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (item.clickListener != null) {
            item.clickListener.onClick(v);
        }
        popup.dismiss();
    }
}
