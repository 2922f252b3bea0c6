/*
 * Adapter for a panel's setting rows. It keeps its own list of SettingItems and builds each cell
 * in code as a vertical LinearLayout with an icon, a title and a summary. On bind it fills these
 * from the item's getters and tints the row at expandedPosition. On click it sends the row to the
 * Listener method for its type. setExpandedPosition redraws only the old and new rows, while
 * setItems swaps the list and clears the highlight.
 */
package mark.via.settings.appearance.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.resources.Dimens;
import app.resources.ResourceUtil;
import mark.via.gip.R;
import mark.via.settings.appearance.model.option.HeaderItem;
import mark.via.settings.appearance.model.option.SeekItem;
import mark.via.settings.appearance.model.option.SettingItem;
import mark.via.settings.appearance.model.option.SwitchItem;

/**
 * The option rows of an appearance panel: icon, title and summary (or value) in one cell each.
 * The expanded row, the one the panel's seek bar edits, is highlighted.
 */
public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.Holder> {

    /**
     * One callback per row type. A click on a SettingItem of any other subclass reaches none of
     * them.
     */
    public interface Listener {
        void onSwitchToggled(SwitchItem item, int position);

        void onHeaderClicked(HeaderItem item, int position);

        void onSeekItemSelected(SeekItem item, int position);
    }

    /**
     * A new list made by the constructor and setItems, so later edits to the caller's list are not
     * seen. The items themselves are shared, so a changed SeekItem shows at its next bind.
     */
    private List<SettingItem> items;
    private Listener listener;
    /**
     * NO_POSITION means no row is highlighted.
     */
    private int expandedPosition = RecyclerView.NO_POSITION;

    public OptionAdapter(List<SettingItem> items) {
        this.items = new ArrayList<>(items);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List<SettingItem> items) {
        this.items = new ArrayList<>(items);
        // The old index may not exist or may mean another row in the new list, so the highlight is
        // dropped.
        expandedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public SettingItem getItem(int position) {
        return items.get(position);
    }

    public int getExpandedPosition() {
        return expandedPosition;
    }

    /**
     * Only the affected rows rebind. Going from 2 to 4 redraws row 2 without the tint and row 4
     * with it. Passing NO_POSITION just clears row 2.
     */
    public void setExpandedPosition(int position) {
        int old = expandedPosition;
        expandedPosition = position;
        if (old != RecyclerView.NO_POSITION) {
            notifyItemChanged(old);
        }
        if (position != RecyclerView.NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Base spacing of 4dp. It is doubled to 8dp above and below the content.
        int pad = Dimens.dpToPx(context, 4);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(pad, pad * 2, pad, pad * 2);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(context);
        int size = Dimens.dpToPx(context, 24);
        cell.addView(icon, new LinearLayout.LayoutParams(size, size));
        TextView title = new TextView(context);
        title.setTextSize(12);
        title.setTextColor(ResourceUtil.getAttrColor(context, R.attr.a4));
        TextView summary = new TextView(context);
        summary.setTextSize(11);
        summary.setTextColor(ResourceUtil.getAttrColor(context, R.attr.a2));
        // Title and summary are both one line with an end ellipsis, so long text never makes a
        // cell taller.
        for (TextView text : new TextView[]{title, summary}) {
            text.setSingleLine();
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setGravity(Gravity.CENTER);
            cell.addView(text);
        }
        return new Holder(cell, icon, title, summary);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SettingItem item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.title.setText(item.getTitle());
        holder.summary.setText(item.getSummary());
        // An empty or null summary is hidden entirely, for example a HeaderItem built without one.
        holder.summary.setVisibility(TextUtils.isEmpty(item.getSummary()) ? View.GONE : View.VISIBLE);
        int accent = ContextCompat.getColor(holder.itemView.getContext(), R.color.v);
        // The highlight is the accent colour at alpha 48 out of 255. Other rows get a null
        // background.
        holder.itemView.setBackground(position == expandedPosition
                ? new ColorDrawable(Color.argb(48, Color.red(accent), Color.green(accent), Color.blue(accent)))
                : null);
        // The position is read when the click happens, not captured at bind, so a moved row
        // reports its current index. A holder being removed reports NO_POSITION, which onClick
        // ignores.
        holder.itemView.setOnClickListener(v -> onClick(holder.getBindingAdapterPosition()));
    }

    private void onClick(int position) {
        if (listener == null || position == RecyclerView.NO_POSITION) {
            return;
        }
        SettingItem item = items.get(position);
        if (item instanceof SwitchItem) {
            listener.onSwitchToggled((SwitchItem) item, position);
        } else if (item instanceof SeekItem) {
            listener.onSeekItemSelected((SeekItem) item, position);
        } else if (item instanceof HeaderItem) {
            listener.onHeaderClicked((HeaderItem) item, position);
        }
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView summary;

        Holder(View itemView, ImageView icon, TextView title, TextView summary) {
            super(itemView);
            this.icon = icon;
            this.title = title;
            this.summary = summary;
        }
    }
}
