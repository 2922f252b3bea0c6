/*
 * Shows a list of CheckableItem rows in a RecyclerView, each with a title, an optional subtitle
 * and a checkbox. The adapter keeps the caller's list itself, binds each row from the item at its
 * position and reports row clicks to one listener, with the item and position looked up at click
 * time. The adapter never changes an item's state itself; after changing one, the caller must
 * notify the adapter so the row is rebound.
 */
package app.checklist;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.Dimens;

import java.util.List;

/**
 * 带复选框的 简单的单纯的一个 item list
 */
public class CheckableItemAdapter extends RecyclerView.Adapter<CheckableItemAdapter.ItemViewHolder> {
    /**
     * When true, rows get 14dp top and bottom padding as they are created; rows already created
     * keep theirs.
     */
    private boolean extraPadding = false;
    /**
     * Held by reference, so changes the caller makes to this list show only after a matching
     * notify call.
     */
    private List<CheckableItem> items;
    private OnItemClickListener listener;

    public CheckableItemAdapter(List<CheckableItem> items) {
        this.items = items;
    }

    /**
     * Without a listener, clicks are dropped. The item is looked up from the list when the click
     * happens, not when the row was bound. A row being removed or rebound has no position, and its
     * click is dropped too.
     */
    private void dispatchClick(ItemViewHolder vh, View view) {
        if (this.listener == null) {
            return;
        }
        int position = vh.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        CheckableItem item = this.items.get(position);
        this.listener.onItemClick(view, item, position);
    }

    /**
     * Returns null rather than throwing for a position outside the list, e.g. -1 or size().
     */
    public CheckableItem getItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            return this.items.get(position);
        }
        return null;
    }

    /**
     * Linear scan returning the first position whose id matches, or -1; with duplicate ids, later
     * items are never found.
     */
    public int indexOfId(int itemId) {
        for (int i = 0, size = this.items.size(); i < size; ++i) {
            if (this.items.get(i).getId() == itemId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder vh, int position) {
        CheckableItem item = this.items.get(position);
        vh.titleView.setText(item.getTitle());
        vh.subtitleView.setText(item.getSubtitle());
        // 8 and 0 are View.GONE and View.VISIBLE, so a null or empty subtitle removes its line
        // instead of leaving a blank gap.
        vh.subtitleView.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? 8 : 0);
        vh.checkBox.setChecked(item.isChecked());
        vh.checkBox.setVisibility(item.isCheckable() ? 0 : 8);
        // Disabled rows are drawn at half opacity and disabled as views, so their clicks never
        // reach dispatchClick.
        vh.itemView.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
        vh.itemView.setEnabled(item.isEnabled());
        vh.itemView.setBackgroundResource(DrawableRes.itemBackground);
        // A new listener is set on each bind; it captures the holder, not the position, so a row
        // moved after binding still reports its current place.
        vh.itemView.setOnClickListener(v -> dispatchClick(vh, v));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.checkableItem, parent, false);
        if (this.extraPadding) {
            int dp = Dimens.dpToPx(parent.getContext(), 14.0f);
            // Keeps the inflated left and right padding and replaces only top and bottom.
            itemView.setPadding(itemView.getPaddingLeft(), dp, itemView.getPaddingRight(), dp);
        }
        return new ItemViewHolder(itemView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<CheckableItem> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        // Exposes the item's own id widened to long, so rows can be matched by id.
        return this.items.get(position).getId();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final CheckBox checkBox;
        public final TextView subtitleView;
        public final TextView titleView;

        /**
         * Each holder finds its three child views once, and every later bind reuses them.
         */
        public ItemViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(IdRes.title);
            this.subtitleView = view.findViewById(IdRes.subtitle);
            this.checkBox = view.findViewById(IdRes.checkbox);
        }
    }

    /**
     * Receives the clicked row view, its item and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, CheckableItem item, int position);
    }
}
