/*
 * Builds equal-width TextView tabs from a list of titles and paints the indicator itself in
 * onDraw. The pager callback feeds two pieces of state. onPageScrolled stores the left page and
 * the scroll fraction for drawing. onPageSelected moves the selected flag, which the text colour
 * list reads. The style setters both update the existing tabs and store their value, so they work
 * whether they are called before or after setupWithViewPager.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

/**
 * A row of equal tabs over a ViewPager2: the tab of the shown page is selected (its text takes the
 * selected colour of the text colour list) and underlined by the indicator, which follows the
 * pager's scrolling. A tap on a tab shows its page.
 */
public class VTabLayout extends LinearLayout {
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int indicatorHeight;
    private ColorStateList textColor;
    private float textSize;
    private boolean allCaps = true;
    private int position;
    private float positionOffset;

    public VTabLayout(Context context) {
        this(context, null);
    }

    public VTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default when it has no background, and the indicator is
        // painted there, so drawing must be turned on.
        setWillNotDraw(false);
        // Two density-independent pixels, rounded: at density 2.75 that is 5.5, which rounds to 6
        // pixels.
        indicatorHeight = Math.round(2 * getResources().getDisplayMetrics().density);
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        setIndicatorColor(0xFF2F7DE1);
    }

    /**
     * The colour of the line under the selected tab; 0 (transparent) hides it.
     */
    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(ColorStateList colors) {
        this.textColor = colors;
        // Each setter casts every child to TextView, which holds as long as only
        // setupWithViewPager adds children.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(colors);
        }
    }

    /**
     * The tabs' text size in pixels.
     */
    public void setTextSize(float px) {
        this.textSize = px;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setAllCaps(allCaps);
        }
    }

    /**
     * One tab per title, for the pages of the pager in the same order.
     */
    public void setupWithViewPager(ViewPager2 pager, String[] titles) {
        // The old tabs are removed first, so calling this again rebuilds the row for the new
        // titles.
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setAllCaps(allCaps);
            if (textColor != null) {
                tab.setTextColor(textColor);
            }
            final int index = i;
            tab.setOnClickListener(v -> pager.setCurrentItem(index, true));
            // Width 0 with weight 1 gives each tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int p, float offset, int offsetPixels) {
                // p is the left page of the pair being scrolled between, and offset is how far (0
                // to 1) the scroll has moved toward the next page.
                position = p;
                positionOffset = offset;
                invalidate();
            }

            @Override
            public void onPageSelected(int p) {
                select(p);
            }
        });
        // Selects the pager's current page right away, so the right tab is marked before any
        // callback arrives.
        position = pager.getCurrentItem();
        select(position);
    }

    private void select(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no tabs, or with an indicator colour whose alpha is zero (such as 0), nothing is
        // drawn.
        if (getChildCount() == 0 || indicatorPaint.getAlpha() == 0) {
            return;
        }
        // Clamped, so a pager with more pages than tabs underlines the last tab instead of reading
        // past the children.
        View tab = getChildAt(Math.min(position, getChildCount() - 1));
        float left = tab.getLeft();
        float right = tab.getRight();
        // Slides both edges toward the next tab by the scroll fraction. Tab 1 at 100..200 and tab
        // 2 at 200..300, with offset 0.25, give an indicator at 125..225.
        if (positionOffset > 0 && position + 1 < getChildCount()) {
            View next = getChildAt(position + 1);
            left += (next.getLeft() - left) * positionOffset;
            right += (next.getRight() - right) * positionOffset;
        }
        // The indicator sits on the bottom edge and is indicatorHeight pixels tall.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
