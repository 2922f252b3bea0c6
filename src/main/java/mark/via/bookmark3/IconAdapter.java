/*
 * Shows history entries as icon tiles. The constructor fixes the tile size in pixels and the
 * corner radius once from the FavoriteInfo. Each new view is then sized to match in
 * onItemViewCreated. bindItem gives each item one of three looks: an icon loaded from iconDir, a
 * first-letter badge on a coloured background, or a bare first letter. Tile clicks go to the
 * listener set through setListener.
 */
package mark.via.bookmark3;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.browser.util.UrlUtils;
import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.resources.ResourceUtil;
import mark.via.homepage.HomepageGenerator;
import mark.via.util.IconUtils;
import mark.via.model.HistoryItem;
import mark.via.gip.R;
import mark.via.home.model.FavoriteInfo;

import java.util.List;

public class IconAdapter extends BaseItemAdapter<HistoryItem> {

    public interface OnIconClickListener {
        void onIconClick(View icon, int position);
    }

    private final String iconDir;
    private final int width;
    private final int height;
    private final int radius;
    private final boolean showLetter;
    private final boolean noIcon;
    private OnIconClickListener listener;

    @SuppressLint("WrongConstant")
    public IconAdapter(List<HistoryItem> items, String iconDir, FavoriteInfo info, Resources resources) {
        super(R.layout.ah, items);
        this.iconDir = iconDir;
        int h = info.getHeight();
        int w = info.getWidth();
        // A zero dimension copies the other one, so a height of 0 with a width of 60 gives a 60x60
        // tile.
        if (h == 0) h = w;
        if (w == 0) w = h;
        // Both dimensions are zero only when neither was set, so the tile falls back to 54 by 54.
        if (0 == h) {
            final int sz = 54;
            h = sz;
            w = sz;
        }
        final float density = resources.getDisplayMetrics().density;
        // Converts to pixels with rounding: at density 2.0, 54 * 2.0 + 0.5 = 108.5, which
        // truncates to 108.
        this.width = (int) (w * density + 0.5f);
        this.height = (int) (h * density + 0.5f);
        // The radius is the given percent of half the shorter side: 50 percent of a 108x108 tile
        // gives 0.5 * 108 / 2 = 27.
        this.radius = (int) (info.getRadiusPercent() / 100.0f * Math.min(this.height, this.width) / 2.0f);
        showLetter = info.isShowLetter();
        noIcon = info.isNoIcon();
    }

    private void onIconClicked(BaseViewHolder holder, View v) {
        // The position is read when the click happens, so it reflects any moves made after the
        // item was bound.
        if (null != listener) listener.onIconClick(v, holder.getPosition());
    }

    @Override
    protected void onItemViewCreated(View view) {
        super.onItemViewCreated(view);
        TextView t = view.findViewById(R.id.ev);
        if (showLetter) {
            t.setTextColor(ResourceUtil.getAttrColor(view.getContext(), R.attr.a4));
        }

        ViewGroup.LayoutParams params = t.getLayoutParams();
        params.height = this.height;
        params.width = this.width;
        t.setLayoutParams(params);

        // The title label only gets the tile width, so its height stays as the layout sets it.
        t = view.findViewById(R.id.ew);
        params = t.getLayoutParams();
        params.width = this.width;
        t.setLayoutParams(params);
    }

    @Override
    protected void bindItem(BaseViewHolder holder, HistoryItem item, int position) {
        holder.setText2(R.id.ew, item.getTitle());

        Drawable icon = null;
        if (!noIcon) {
            // Icons are looked up by the URL's host, so all pages on one host share an icon.
            icon = IconUtils.loadIcon(iconDir, UrlUtils.getHost(item.getUrl(), false), this.width, this.height, this.radius);
        }

        if (icon == null) {
            // The letter is only set for a non-empty title, because substring(0, 1) would throw on
            // an empty one.
            if (item.getTitle().length() > 0)
                holder.setText2(R.id.ev, item.getTitle().substring(0, 1));
            if (!showLetter) {
                ViewCompat.setBackground(holder.findView(R.id.ev),
                        IconUtils.letterIcon(this.radius, HomepageGenerator.opaqueColor(item.getUrl())));
            } else {
                // A recycled view may still hold the last item's icon.
                ViewCompat.setBackground(holder.findView(R.id.ev), null);
            }
        } else {
            // The letter is cleared so it does not draw on top of the loaded icon.
            holder.setText2(R.id.ev, "");
            ViewCompat.setBackground(holder.findView(R.id.ev), icon);
        }

        holder.findView(R.id.c2).setOnClickListener(v -> onIconClicked(holder, v));
    }

    public int getWidth() {
        return width;
    }

    public void setListener(OnIconClickListener listener) {
        this.listener = listener;
    }
}
