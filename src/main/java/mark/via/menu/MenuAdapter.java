/*
 * Binds MenuItem entries into one cell layout each, showing the title, top icon, checked colours
 * and enabled state. Each item's id serves as its stable id.
 */
package mark.via.menu;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.valmeno.support.widget.ImageTextView;

import java.util.List;

import app.recycler.BaseItemAdapter;
import app.recycler.BaseViewHolder;
import app.resources.ResourceUtil;
import mark.via.gip.R;

public class MenuAdapter extends BaseItemAdapter<MenuItem> {

    @SuppressLint("WrongConstant")
    public MenuAdapter(List<MenuItem> items) {
        super(R.layout.a_, items);
    }

    @Override
    protected void bindItem(BaseViewHolder holder, MenuItem item, int position) {
        Context context = holder.itemView.getContext();
        ImageTextView imageText = (ImageTextView) holder.findView(R.id.f4);
        imageText.setText(item.getTitle());
        int textColor;
        // Checked items use one colour for both the text and the icon tint; unchecked items take
        // two separate theme attribute colours.
        if (item.isChecked()) {
            textColor = ContextCompat.getColor(context, R.color.v);
            imageText.setDrawableTint(textColor);
        } else {
            imageText.setDrawableTint(ResourceUtil.getAttrColor(context, R.attr.a2));
            textColor = ResourceUtil.getAttrColor(context, R.attr.a4);
        }
        imageText.setTextColor(textColor);
        imageText.setCompoundDrawables(null, item.getIcon(), null, null);
        imageText.setEnabled(item.isEnabled());
        // Disabled items are also drawn at half opacity.
        imageText.setAlpha(item.isEnabled() ? 1.0F : 0.5F);
    }

    @Override
    public long getItemId(int position) {
        // A null item yields -1 instead of an id.
        return getItem(position) == null ? -1 : getItem(position).getId();
    }
}
