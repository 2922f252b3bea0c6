/*
 * Draws section headers over a RecyclerView: each section's first row gets header space above it,
 * and the section of the first visible row gets a sticky header at the top. A SectionProvider maps
 * each adapter position to its SectionInfo, which gives the title and the row's place in its
 * section. The sticky header fades as the first row moves down, and its bottom is held to the
 * row's bottom when that row ends its section. Each header's fill is passed to drawHeader through
 * currentColor, set just before every call.
 */
package app.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.ResColor;
import app.resources.Dimens;
import app.resources.ResourceUtil;

/**
 * @Description: 设置分类名称的
 */
public class SectionHeaderDecoration extends RecyclerView.ItemDecoration {
    private int backgroundColor;
    /**
     * Fill colour for the next drawHeader call; onDrawOver sets it before every call.
     */
    private int currentColor;
    private int headerHeight;
    private final Paint paint = new Paint();
    private final SectionProvider provider;
    private int textColor;
    private int textOffset;
    private int textPaddingStart;
    private int textSize;

    public interface SectionProvider {
        SectionInfo getSectionInfo(int position);
    }

    /**
     * Scales only the alpha channel, and a negative factor gives 0, e.g. alpha 255 and factor 0.5
     * gives round(127.5) = 128.
     */
    private static int withAlpha(int color, float alpha) {
        return Color.argb(Math.round(Color.alpha(color) * Math.max(0f, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }

    private void drawHeader(Canvas c, String title, int left, int top, int right, int bottom, int translationY) {
        int top2 = top + translationY;
        int bottom2 = bottom + translationY;
        this.paint.setColor(this.currentColor);
        float f = (float) top2;
        c.drawRect((float) left, f, (float) right, (float) bottom2, this.paint);
        float textX = (float) (left + this.textPaddingStart);
        // Centers the text vertically as half the height minus the mean of ascent and descent,
        // e.g. height 96, ascent -30 and descent 8 give 48 + 11 = 59 px below the top, plus
        // textOffset.
        float textY = ((((float) (bottom2 - top2)) / 2.0f) - ((this.paint.descent() + this.paint.ascent()) / 2.0f)) + f + ((float) this.textOffset);
        this.paint.setColor(this.textColor);
        c.drawText(title, textX, textY, this.paint);
    }

    public SectionHeaderDecoration(Context context, SectionProvider provider) {
        this.provider = provider;
        this.paint.setAntiAlias(true);
        this.headerHeight = Dimens.dpToPx(context, 32.0f);
        this.backgroundColor = ContextCompat.getColor(context, ColorIds.colorTwo);
        this.textColor = ResourceUtil.getAttrColor(context, ResColor.textColorSecondary);
        this.textSize = ResourceUtil.getDimensionPixelSize(context, DimenRes.textSizeSecondary);
        this.textPaddingStart = Dimens.dpToPx(context, 18.0f);
        this.textOffset = Dimens.dpToPx(context, 4.0f);
        // Must be set before any draw, as drawHeader centers the text from this paint's ascent and
        // descent.
        this.paint.setTextSize((float) this.textSize);
        this.currentColor = this.backgroundColor;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (this.provider == null) {
            return;
        }
        int position = parent.getChildAdapterPosition(view);
        // Only rows at place 0 in their section get headerHeight of space above them; all others
        // get none.
        outRect.top = this.provider.getSectionInfo(position).getItemPosition() == 0 ? this.headerHeight : 0;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        if (this.provider == null) {
            return;
        }
        int top;
        View view;
        for (int i = 0; i < parent.getChildCount(); i++) {
            view = parent.getChildAt(i);
            SectionInfo sectionInfo = this.provider.getSectionInfo(parent.getChildAdapterPosition(view));
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            if (i == 0) {
                // sticky header of the first visible section, pushed up by the next one and faded while scrolling
                top = parent.getPaddingTop();
                if (sectionInfo.isLast()) {
                    // When the top row is the last of its section, the header's bottom follows
                    // that row's bottom, so it slides up as the row scrolls away.
                    top = Math.min(view.getBottom() - this.headerHeight, top);
                }
                // Full colour once the row's top is above 0; below that, alpha falls with the
                // distance, e.g. top 48 px with a 96 px header gives factor 0.5, and from 96 px on
                // it is transparent.
                this.currentColor = view.getTop() >= 0 ? withAlpha(this.backgroundColor, 1.0f - (((float) view.getTop()) / ((float) this.headerHeight))) : this.backgroundColor;
                // The row's translation is rounded to whole pixels so the header moves with
                // animated rows.
                drawHeader(canvas, sectionInfo.getTitle(), left, top, right, this.headerHeight + top, (int) (0.5f + view.getTranslationY()));
            } else if (sectionInfo.getItemPosition() == 0) {
                top = view.getTop() - this.headerHeight;
                // Non-sticky headers get a transparent fill, so only their title is drawn in the
                // space reserved above the row.
                this.currentColor = 0;
                drawHeader(canvas, sectionInfo.getTitle(), left, top, right, top + this.headerHeight, (int) (0.5f + view.getTranslationY()));
            }
        }
    }

    public void setBackgroundColor(int backgroundColor) {
        // Used for the sticky header from the next draw; non-sticky headers stay transparent.
        this.backgroundColor = backgroundColor;
    }

    /**
     * The colour of the headers' titles, used from the next draw.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }


}
