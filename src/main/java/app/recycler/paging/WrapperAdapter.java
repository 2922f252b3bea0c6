/*
 * Wraps an inner adapter. Positions below the inner count are passed to the inner adapter, and
 * while footerState is 1 one extra position at the end is the footer. The observer registered in
 * the constructor forwards every inner change unchanged, because the footer only ever follows the
 * inner rows. setFooterState reports only the footer appearing or going away, so the list animates
 * that single row.
 */
package app.recycler.paging;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.Dimens;
import app.resources.ResourceUtil;
import mark.via.gip.R;

/**
 * Shows another adapter's rows and, while a next page loads (footer state 1), a footer row
 * saying so after them. Footer states: 0 idle, 1 loading, 2 loaded; only 1 shows the footer.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Returned for the footer position. The inner adapter's own view types must not use this
    // value, or its rows would be built as footers.
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    private final RecyclerView.Adapter inner;
    private int footerState;

    public WrapperAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        setHasStableIds(false);
        // Registered once and never removed, so the inner adapter keeps a reference to this
        // wrapper for as long as it lives.
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(start, count);
            }

            @Override
            public void onItemRangeChanged(int start, int count, Object payload) {
                notifyItemRangeChanged(start, count, payload);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start, count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start, count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                // A move of several rows has no single notify call to match it, so all rows are
                // rebound.
                notifyDataSetChanged();
            }
        });
    }

    public void setFooterState(int state) {
        // The footer's visibility is compared before and after the change, so a switch between 0
        // and 2 notifies nothing. Only a move into or out of state 1 notifies.
        boolean shown = hasFooter();
        footerState = state;
        if (shown != hasFooter()) {
            if (shown) {
                // The footer sits at the inner count. For example, with 10 inner rows it is
                // inserted or removed at position 10.
                notifyItemRemoved(inner.getItemCount());
            } else {
                notifyItemInserted(inner.getItemCount());
            }
        }
    }

    private boolean hasFooter() {
        return footerState == 1;
    }

    @Override
    public int getItemCount() {
        return inner.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the inner count is the footer.
        return position < inner.getItemCount() ? inner.getItemViewType(position) : TYPE_FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_FOOTER) {
            return inner.onCreateViewHolder(parent, viewType);
        }
        TextView footer = new TextView(parent.getContext());
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Dimens.dpToPx(parent.getContext(), 48)));
        footer.setGravity(Gravity.CENTER);
        // The footer's text and 48 dp height are fixed when it is created, so it never needs
        // binding.
        footer.setText(R.string.kit_loading);
        footer.setTextColor(ResourceUtil.getAttrColor(parent.getContext(), android.R.attr.textColorSecondary));
        return new RecyclerView.ViewHolder(footer) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Footer holders are skipped, because their content was set when they were created.
        if (position < inner.getItemCount()) {
            inner.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Footer holders were not made by the inner adapter, so they are not passed to its
        // onViewRecycled.
        if (holder.getItemViewType() != TYPE_FOOTER) {
            inner.onViewRecycled(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Forwarded so the inner adapter sees the same attach and detach calls as if it were set
        // on the list directly.
        inner.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        inner.onDetachedFromRecyclerView(recyclerView);
    }
}
