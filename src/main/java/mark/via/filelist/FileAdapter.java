/*
 * Backs a RecyclerView list of HistoryItem rows. Each row shows a title, an optional folder
 * subtitle and a folder-or-file icon, and in checkable mode also a drag handle and a check box.
 * The adapter owns its item list: setItems, insertItem, moveItem and removeItem change it and
 * raise the matching RecyclerView notification, and they ignore out-of-range indexes.
 * onBindViewHolder passes row taps and long presses to the click listeners. It starts a drag
 * through the touch listener when a finger goes down on the handle or on a file icon, and it asks
 * the filter whether each check box is ticked. The checkable and subtitle flags only take effect
 * as rows are bound.
 */
package mark.via.filelist;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ViewDefaults;

import java.util.ArrayList;
import java.util.List;

import mark.via.model.HistoryItem;
import mark.via.gip.R;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    /**
     * The adapter owns this list. setItems copies the entries into it instead of keeping the
     * caller's list, so later changes to that list do not reach the adapter.
     */
    private List<HistoryItem> items;
    private ItemFilter filter;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    private ItemTouchListener touchListener;
    private boolean checkable;
    private boolean showSubtitles;

    public FileAdapter() {
        checkable = false;
        showSubtitles = false;
        items = new ArrayList<>();
    }

    /**
     * Looks up the row's five child views once per inflated row, so binding does not search the
     * view tree again.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView iconView;
        private final ImageView actionView;
        private final CheckBox checkBox;

        public FileViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.f7);
            subtitleView = itemView.findViewById(R.id.f3);
            iconView = itemView.findViewById(R.id.cc);
            actionView = itemView.findViewById(R.id.cd);
            checkBox = itemView.findViewById(R.id.at);
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public ImageView getActionView() {
            return actionView;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getSubtitleView() {
            return subtitleView;
        }

        public TextView getTitleView() {
            return titleView;
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ac, parent, false);
        return new FileViewHolder(view);
    }

    private void notifyItemClick(FileViewHolder holder, View v) {
        if (clickListener != null) {
            clickListener.onItemClick(v, holder);
        }
    }

    /**
     * Returns false when no listener is set, so the long press is then not consumed.
     */
    private boolean dispatchLongClick(FileViewHolder holder, View v) {
        return longClickListener != null && longClickListener
                .onItemLongClick(v, holder);
    }

    /**
     * Starts a drag on finger-down but returns false, so the touch is not consumed and the view's
     * other touch handling still runs.
     */
    private boolean handleActionTouch(FileViewHolder holder, View iconView,
                                      MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN &&
                touchListener != null) {
            touchListener.onDragStart(holder);
        }
        return false;
    }

    /**
     * Works like handleActionTouch for file rows. A folder row never starts a drag from its icon.
     */
    private boolean handleIconTouch(boolean isFolder, FileViewHolder holder,
                                    View iconView, MotionEvent motionEvent) {
        if (isFolder) {
            return false;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN &&
                touchListener != null) {
            touchListener.onDragStart(holder);
        }
        return false;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        HistoryItem item = items.get(position);
        TextView title = holder.getTitleView();
        // The title is passed through ViewDefaults.truncate with a limit of 256 before it is
        // shown.
        title.setText(ViewDefaults.truncate(item.getTitle(), 256));

        // The subtitle shows only when subtitles are on and the folder is non-null and non-empty.
        // Otherwise it is set to GONE, which also hides a subtitle left on a recycled row.
        if (showSubtitles && item.getFolder() != null && !item.getFolder().isEmpty()) {
            holder.getSubtitleView().setText(item.getFolder());
            holder.getSubtitleView().setVisibility(View.VISIBLE);
        } else {
            holder.getSubtitleView().setVisibility(View.GONE);
        }

        // Any URL that begins with the prefix counts as a folder, whatever follows it.
        boolean isFolder = item.getUrl().startsWith("folder://");
        // URL scheme is folder://
        holder.getIconView().setImageResource(isFolder ? R.drawable.bn : R.drawable.b7);
        // The listeners are replaced on every bind. They capture the holder, not the position, so
        // a listener receives the holder of the row that was actually touched.
        holder.itemView
                .setOnClickListener(v -> notifyItemClick(holder, v));
        holder.itemView
                .setOnLongClickListener(v -> dispatchLongClick(holder, v));
        // The handle and the check box share this visibility: they show only for file rows in
        // checkable mode. For example, a folder row with checkable true gets GONE for both, so it
        // can be neither dragged by the handle nor ticked.
        int visibility = !isFolder && checkable ? View.VISIBLE : View.GONE;
        holder.getActionView().setVisibility(visibility);
        holder.getActionView()
                .setOnTouchListener((iconView, motionEvent) -> handleActionTouch(holder, iconView, motionEvent));
        // icon for Drag:
        holder.getIconView()
                .setOnTouchListener((iconView, motionEvent) -> handleIconTouch(isFolder, holder, iconView, motionEvent));

        holder.getCheckBox().setVisibility(visibility);
        // The check box state is written only in checkable mode. Otherwise the box stays hidden
        // with whatever state it last had.
        if (checkable) {
            // The box is made non-clickable and non-focusable, so it never toggles itself and taps
            // reach the row. Its ticked state comes only from the filter on each bind.
            holder.getCheckBox().setClickable(false);
            holder.getCheckBox().setFocusable(false);
            // With no filter every box is unticked. The position passed to the filter is the
            // adapter index at bind time.
            holder.getCheckBox().setChecked(filter != null && filter.accept(position, item));
        }
    }

    public void setDragListener(ItemTouchListener listener) {
        touchListener = listener;
    }

    public void setFilter(ItemFilter filter) {
        this.filter = filter;
    }

    public void setItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * This does not notify, so rows already on screen keep their old look until they are rebound;
     * the same holds for setShowSubtitles.
     */
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setShowSubtitles(boolean showSubtitles) {
        this.showSubtitles = showSubtitles;
    }

    /**
     * Replaces the whole contents and redraws every row through notifyDataSetChanged.
     */
    public void setItems(List<HistoryItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * position may equal the size, which appends the item. Any position outside 0..size is
     * ignored.
     */
    public void insertItem(int position, HistoryItem item) {
        if (position < 0 || position > items.size()) {
            return;
        }
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Removes the item, then reinserts it, so for [A, B, C] a move from 0 to 2 gives [B, C, A].
     * Both indexes must be below the current size. With notify false only the list changes and
     * RecyclerView is not told.
     */
    public void moveItem(int fromPos, int toPos, boolean notify) {
        if (fromPos < 0 || fromPos >= items.size() ||
                toPos < 0 || toPos >= items.size()) {
            return;
        }
        HistoryItem item = items.remove(fromPos);
        items.add(toPos, item);
        if (notify) {
            notifyItemMoved(fromPos, toPos);
        }
    }

    /**
     * Out-of-range positions are ignored and nothing is notified.
     */
    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        items.remove(position);
        notifyItemRemoved(position);
    }

    public interface ItemTouchListener {
        void onDragStart(RecyclerView.ViewHolder holder);
    }

    public interface ItemClickListener {

        void onItemClick(View view, RecyclerView.ViewHolder holder);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder);
    }

    /**
     * Decides, for each bound row, whether its check box is ticked.
     */
    public interface ItemFilter {
        boolean accept(int position, HistoryItem item);
    }
}
