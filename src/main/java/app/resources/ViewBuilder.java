/*
 * Collects layout changes in one MarginLayoutParams, while padding, id and background go to the
 * view at once; build() attaches the params and returns the same view. Calls chain and can come in
 * any order, and a later call overwrites an earlier one for the same property. The set- methods
 * only forward to the short names. apply hands the view to a Configurator for anything the builder
 * has no method for.
 */
package app.resources;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds a view in code: size, id, padding, background and a style, then hands it back. Sizes are
 * pixels unless a TypedValue unit (0 px, 1 dp) is given; the layout params are margin params.
 */
public class ViewBuilder<T extends View> {

    /**
     * A callback that is given the view being built, used through apply.
     */
    public interface Configurator<T> {
        void configure(T view);
    }

    /**
     * Only the background is read from a style; any other attributes in it are ignored.
     */
    private static final int[] STYLE_ATTRS = {android.R.attr.background};

    private final T view;
    /**
     * Either the view's own margin params or new WRAP_CONTENT ones; new params reach the view only
     * in build().
     */
    private final ViewGroup.MarginLayoutParams params;

    public ViewBuilder(T view) {
        this.view = view;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Params of any other kind, such as plain ViewGroup.LayoutParams, are dropped along with
        // their sizes, not copied.
        this.params = lp instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) lp
                : new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * With unit 1 (dp) at density 2, 16 becomes 32; unit 0 leaves 16 as 16 px.
     */
    private int toPx(int value, int unit) {
        // Negative values are MATCH_PARENT / WRAP_CONTENT and are kept as they are.
        return value < 0 ? value : Math.round(TypedValue.applyDimension(unit, value, view.getResources().getDisplayMetrics()));
    }

    public ViewBuilder<T> width(int width) {
        // Takes raw pixels or a layout constant as it is, with no conversion.
        params.width = width;
        return this;
    }

    public ViewBuilder<T> height(int height) {
        params.height = height;
        return this;
    }

    public ViewBuilder<T> heightWithUnit(int height, int unit) {
        params.height = toPx(height, unit);
        return this;
    }

    /**
     * Both values are raw pixels, as in width and height.
     */
    public ViewBuilder<T> size(int width, int height) {
        params.width = width;
        params.height = height;
        return this;
    }

    public ViewBuilder<T> widthWithUnit(int width, int unit) {
        params.width = toPx(width, unit);
        return this;
    }

    /**
     * Both values use the same unit.
     */
    public ViewBuilder<T> size(int width, int height, int unit) {
        params.width = toPx(width, unit);
        params.height = toPx(height, unit);
        return this;
    }

    public ViewBuilder<T> padding(int left, int top, int right, int bottom, int unit) {
        // Padding goes straight to the view and replaces all four sides, including sides given as
        // 0.
        view.setPadding(toPx(left, unit), toPx(top, unit), toPx(right, unit), toPx(bottom, unit));
        return this;
    }

    public ViewBuilder<T> paddingAll(int padding, int unit) {
        // The value is converted once, then the same pixel value goes on all four sides.
        return paddingAll(toPx(padding, unit));
    }

    public ViewBuilder<T> margin(int left, int top, int right, int bottom, int unit) {
        // Margins take effect only after build, and only when the parent lays out by
        // MarginLayoutParams.
        params.setMargins(toPx(left, unit), toPx(top, unit), toPx(right, unit), toPx(bottom, unit));
        return this;
    }

    public ViewBuilder<T> id(int id) {
        view.setId(id);
        return this;
    }

    public ViewBuilder<T> padding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
        return this;
    }

    public ViewBuilder<T> paddingAll(int padding) {
        view.setPadding(padding, padding, padding, padding);
        return this;
    }

    public ViewBuilder<T> background(Drawable background) {
        view.setBackground(background);
        return this;
    }

    /**
     * Applies the style's background to the built view.
     */
    public ViewBuilder<T> style(int styleRes) {
        // The two-argument obtainStyledAttributes reads the style resource itself, not the theme,
        // and the array must be recycled after use.
        TypedArray a = view.getContext().obtainStyledAttributes(styleRes, STYLE_ATTRS);
        Drawable background = a.getDrawable(0);
        a.recycle();
        // A style without a background leaves the current background in place.
        if (background != null) {
            view.setBackground(background);
        }
        return this;
    }

    /*
     * The set- names that one settings page builds its views with.
     */

    public ViewBuilder<T> setWidth(int width) {
        return width(width);
    }

    public ViewBuilder<T> setHeight(int height) {
        return height(height);
    }

    public ViewBuilder<T> setSize(int width, int height) {
        return size(width, height);
    }

    public ViewBuilder<T> setPadding(int left, int top, int right, int bottom, int unit) {
        return padding(left, top, right, bottom, unit);
    }

    public ViewBuilder<T> setMargins(int left, int top, int right, int bottom, int unit) {
        return margin(left, top, right, bottom, unit);
    }

    public ViewBuilder<T> apply(Configurator<T> configurator) {
        // Runs at once on the view as it is now, not at build time.
        configurator.configure(view);
        return this;
    }

    public T build() {
        // Sets the params on every call. When the view already had margin params, the size and
        // margin changes were already on that object, and setting them again makes the view lay
        // out anew.
        view.setLayoutParams(params);
        return view;
    }
}
