/*
 * Wraps a row view and finds its children by id, caching each lookup, with chained setters that
 * cast the found child to the needed widget type and return the holder so calls can be strung
 * together.
 */
package app.recycler;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Created on the first lookup; maps a view id to the child found under itemView.
     */
    private SparseArray<View> views = null;

    public <T extends View> T findView(int viewId) {
        if (this.views == null) {
            this.views = new SparseArray<>();
        }
        // Unchecked cast: a child of another type fails with ClassCastException where the result
        // is used, not here.
        T childView = (T) this.views.get(viewId);
        // A missing id is searched again on each call, since a stored null reads back as a miss.
        if (childView == null) {
            childView = this.itemView.findViewById(viewId);
            this.views.put(viewId, childView);
        }
        return childView;
    }

    public BaseViewHolder setVisible(int viewId, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no space.
        findView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseViewHolder setText2(int viewId, String text) {
        ((TextView) findView(viewId)).setText(text);
        return this;
    }

    public BaseViewHolder setChecked2(int viewId, boolean check) {
        ((Checkable) findView(viewId)).setChecked(check);
        return this;
    }

    public BaseViewHolder setImageResource2(int viewId, int resId) {
        ((ImageView) findView(viewId)).setImageResource(resId);
        return this;
    }

    public BaseViewHolder setImageBitmap2(int viewId, Bitmap bitmap) {
        ((ImageView) findView(viewId)).setImageBitmap(bitmap);
        return this;
    }

    public BaseViewHolder setImageDrawable2(int viewId, Drawable drawable) {
        ((ImageView) findView(viewId)).setImageDrawable(drawable);
        return this;
    }

    public BaseViewHolder setOnClickListener2(int viewId, View.OnClickListener listener) {
        findView(viewId).setOnClickListener(listener);
        return this;
    }
}
