/*
 * Reads and writes the home search bar's design fields inside one packed int through PackedInfo's
 * get and set.
 */
package mark.via.home.model;

/**
 * Home search bar design packed in one int: corner radius % bits 0-6, background alpha % 7-13, border alpha % 14-20, border width 21-23, underline style 24.
 */
public class AddressBarLayout extends PackedInfo {
    public AddressBarLayout(int flags) {
        super(flags);
    }

    public int getRadius() { return get(0, 127); }
    /**
     * Percent fields use 7-bit masks, enough for 0 to 100; a larger value wraps, so setRadius(130)
     * stores 2.
     */
    public void setRadius(int v) { set(0, 127, v); }
    public int getAlpha() { return get(7, 127); }
    public void setAlpha(int v) { set(7, 127, v); }
    public int getBorderAlpha() { return get(14, 127); }
    public void setBorderAlpha(int v) { set(14, 127, v); }
    public int getBorderWidth() { return get(21, 7); }
    /**
     * Border width has 3 bits, so 0 to 7.
     */
    public void setBorderWidth(int v) { set(21, 7, v); }
    public boolean isUnderline() { return get(24, 1) == 1; }
    public void setUnderline(boolean v) { set(24, 1, v ? 1 : 0); }
}
