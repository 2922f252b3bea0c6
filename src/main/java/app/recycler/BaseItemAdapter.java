/*
 * Gives subclasses a RecyclerView adapter over a list of T in which they only fill each row in
 * bindItem. Rows come from an inflated layout or, when the layout id is zero or negative, from
 * ItemViews; onItemViewCreated lets a subclass adjust each new row once. Click and long-click
 * listeners are attached on every bind and read the holder's adapter position when the event
 * fires. The add, remove and set methods change the held list and send the matching fine-grained
 * notify call, ignoring out-of-range positions.
 */
package app.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.bundle.DebouncedClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private final int layoutResId;
    /**
     * Read when an event fires, so a listener set after binding still gets events from rows
     * already shown.
     */
    protected OnItemClickListener itemClickListener = null;
    protected OnItemLongClickListener itemLongClickListener = null;
    protected List<T> items;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    /**
     * Called once per created row view, before it is wrapped in a holder; does nothing unless
     * overridden.
     */
    protected void onItemViewCreated(View itemView) {
    }

    public BaseItemAdapter(int layoutResId, List<T> items) {
        this.items = items;
        this.layoutResId = layoutResId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Returns false without a listener, so the long press is not consumed and normal handling goes
     * on; otherwise the listener's result decides that.
     */
    private boolean dispatchLongClick(BaseViewHolder holder, View view) {
        if (itemLongClickListener == null) {
            return false;
        }
        return itemLongClickListener.onItemLongClick(view, holder.getAdapterPosition());
    }


    /**
     * Receives the holder, the item at the bound position and that position.
     */
    protected abstract void bindItem(BaseViewHolder holder, T t, int i);

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, int position) {
        bindItem(holder, items.get(position), position);
        // Clicks reach onDebouncedClick of DebouncedClickListener; with no listener set at that
        // moment they are dropped.
        holder.itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (BaseItemAdapter.this.itemClickListener != null) {
                    BaseItemAdapter.this.itemClickListener.onItemClick(view, holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(view -> dispatchLongClick(holder, view));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // a non-positive id selects one of the item views built in code
        if (layoutResId > 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        } else {
            // The non-positive id is passed on as the view type, e.g. -3 builds a two-line row.
            itemView = ItemViews.createItemView(parent.getContext(), layoutResId);
        }
        onItemViewCreated(itemView);
        return new BaseViewHolder(itemView);
    }

    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    public void addItem(int position, T item) {
        // Accepts position == size, which appends; any other out-of-range position is ignored and
        // nothing is notified.
        if (position < 0 || position > items.size()) {
            return;
        }
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        // Out-of-range positions are ignored, so nothing is removed and no notify is sent.
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Copies d into the held list rather than keeping d, so that list must accept clear and
     * addAll.
     * d may be the held list itself, as it is copied before the clear.
     */
    public void setItems(List<T> d) {
        d = new ArrayList<>(d);
        items.clear();
        items.addAll(d);
        notifyDataSetChanged();
    }

    /**
     * Holds d itself from now on, so the owner's later changes to that list show after the
     * matching notify calls.
     */
    public void setData(List<T> d) {
        items = d;
        notifyDataSetChanged();
    }

    public void setItem(int position, T d) {
        // Replaces the item in place and rebinds only that row.
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.set(position, d);
        notifyItemChanged(position);
    }
}
