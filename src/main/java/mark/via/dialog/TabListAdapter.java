/*
 * Binds tab controllers to list rows. Each row shows the tab's title, or its URL when the title is
 * empty, in bold with a fixed color for the active tab and in normal weight with a theme color
 * otherwise, next to its favicon or a tinted fallback icon. A click on view cb reports the row's
 * position to the single ItemSelectListener, if one is set.
 */
package mark.via.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.tabs.TabController;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.resources.ResourceUtil;

import java.util.List;

import mark.via.gip.R;

public class TabListAdapter extends BaseItemAdapter<TabController> {

    private ItemSelectListener listener;
    /**
     * Built lazily on the first bind from that row's context, then reused for every later row
     * without a favicon.
     */
    private Drawable defaultIcon;

    @SuppressLint("WrongConstant")
    public TabListAdapter(List<TabController> items) {
        super(R.layout.an, items);
        this.listener = null;
        this.defaultIcon = null;
    }

    private void onItemClicked(BaseViewHolder holder, View v) {
        if (listener != null) {
            // The position is read when the click happens rather than captured at bind time, so it
            // stays correct after inserts and removals above the row; it can be
            // RecyclerView.NO_POSITION while the row is being removed.
            listener.select(holder.getBindingAdapterPosition());
        }
    }

    @Override
    protected void bindItem(BaseViewHolder holder, TabController item, int position) {
        Context context = holder.itemView.getContext();
        if (defaultIcon == null) {
            defaultIcon = ResourceUtil.getTintedDrawable(context, R.drawable.ct, ResourceUtil.getAttrColor(context, R.attr.a2));
        }

        TextView title = (TextView) holder.findView(R.id.f6);
        String value = item.getTitle();
        title.setText(TextUtils.isEmpty(value) ? item.getUrl() : value);

        int color;
        if (item.isActive()) {
            title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            color = ContextCompat.getColor(context, R.color.v);
        } else {
            title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            color = ResourceUtil.getAttrColor(context, R.attr.a4);
        }
        title.setTextColor(color);

        Bitmap icon = item.getFavicon();
        if (icon != null) {
            holder.setImageBitmap2(R.id.cc, icon);
        } else {
            holder.setImageDrawable2(R.id.cc, defaultIcon);
        }

        holder.setOnClickListener2(R.id.cb, v -> onItemClicked(holder, v));
    }

    public void setListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    public interface ItemSelectListener {
        void select(int position);
    }

}
