/*
 * Adapter for the background choices, fixed at construction: position 0 is a transparent ColorItem
 * for the default, position 1 an AddItem, and positions 2 to 15 the palette colours. The selection
 * is held as an index plus an item. setSelectedItem finds the index by matches, and
 * setSelectedPosition sets both from an index. Cells are ovals drawn in code, and the selected one
 * gets a thicker accent ring. Clicks only report a position to the listener and never change the
 * selection themselves.
 */
package mark.via.settings.appearance.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.resources.Dimens;
import app.resources.ResourceUtil;
import mark.via.gip.R;
import mark.via.settings.appearance.model.choice.AddItem;
import mark.via.settings.appearance.model.choice.ColorItem;
import mark.via.settings.appearance.model.choice.SelectItem;

/**
 * The background choices: position 0 the default (transparent), 1 an imported image, then a
 * palette of solid colours. The selected cell has a ring.
 */
public class PageAdapter extends RecyclerView.Adapter<PageAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Fourteen opaque colours. Their order fixes their positions, from 2 up to 15.
     */
    private static final int[] PALETTE = {
            0xFF000000, 0xFF424242, 0xFF9E9E9E, 0xFFF5F5F5, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835,
            0xFF43A047, 0xFF00897B, 0xFF039BE5, 0xFF3949AB, 0xFF8E24AA, 0xFFD81B60, 0xFF6D4C41,
    };

    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private final List<SelectItem> items = new ArrayList<>();
    /**
     * Keeps a choice that matched no cell, so getSelectedItem can still return it while
     * selectedPosition is NO_POSITION.
     */
    private SelectItem selectedItem;
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnItemClickListener listener;

    public PageAdapter(Context context) {
        items.add(new ColorItem(Color.TRANSPARENT, context.getString(R.string.da)));
        items.add(new AddItem());
        for (int color : PALETTE) {
            // The name is the low 24 bits in hex: 0xFF43A047 gives "#43A047", with the alpha
            // dropped.
            items.add(new ColorItem(color, String.format("#%06X", color & 0xFFFFFF)));
        }
    }

    /** Selects the cell standing for the same choice; a colour not in the list selects none. */
    public void setSelectedItem(SelectItem item) {
        selectedItem = item;
        selectedPosition = RecyclerView.NO_POSITION;
        // The first matching cell wins. A transparent ColorItem selects position 0, and any
        // AddItem selects position 1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                selectedPosition = i;
                break;
            }
        }
        // The previous selected index is already overwritten here, so every cell is rebound.
        notifyDataSetChanged();
    }

    public SelectItem getSelectedItem() {
        // When a cell matched, the list's own item is returned. Otherwise the item passed to
        // setSelectedItem is returned, which may be null.
        return selectedPosition == RecyclerView.NO_POSITION ? selectedItem : items.get(selectedPosition);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        selectedItem = position == RecyclerView.NO_POSITION ? null : items.get(position);
        if (old != RecyclerView.NO_POSITION) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }

    public SelectItem getItem(int position) {
        return items.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        FrameLayout cell = new FrameLayout(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Dimens.dpToPx(context, 56)));
        TextView swatch = new TextView(context);
        swatch.setGravity(Gravity.CENTER);
        swatch.setTextSize(20);
        int size = Dimens.dpToPx(context, 36);
        cell.addView(swatch, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return new Holder(cell, swatch);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Context context = holder.itemView.getContext();
        SelectItem item = items.get(position);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        int outline = ResourceUtil.getAttrColor(context, R.attr.a2);
        // Only non-transparent colours get a solid fill. The default and the import cell stay
        // hollow.
        if (item instanceof ColorItem && ((ColorItem) item).getColor() != Color.TRANSPARENT) {
            shape.setColor(((ColorItem) item).getColor());
            holder.swatch.setText(null);
        } else {
            // The default (an empty ring) and the import cell (a plus) are outlined only.
            shape.setColor(Color.TRANSPARENT);
            holder.swatch.setText(item instanceof AddItem ? "+" : "");
            holder.swatch.setTextColor(outline);
        }
        boolean selected = position == selectedPosition;
        // The selected cell's ring is 3dp in the accent colour. All other cells get a 1dp ring in
        // the outline colour.
        shape.setStroke(Dimens.dpToPx(context, selected ? 3 : 1),
                selected ? ContextCompat.getColor(context, R.color.v) : outline);
        holder.swatch.setBackground(shape);
        // The description read aloud is the colour's name, such as "#43A047" or the default's
        // label, or "+" for the import cell.
        holder.swatch.setContentDescription(item instanceof ColorItem ? ((ColorItem) item).getName() : "+");
        // The position is read at click time. NO_POSITION, or no listener set, drops the click.
        holder.itemView.setOnClickListener(v -> {
            int p = holder.getBindingAdapterPosition();
            if (listener != null && p != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, p);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView swatch;

        Holder(View itemView, TextView swatch) {
            super(itemView);
            this.swatch = swatch;
        }
    }
}
