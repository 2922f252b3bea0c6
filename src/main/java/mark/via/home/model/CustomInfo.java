/*
 * Reads and writes home page options inside one packed int via PackedInfo; the two flags are
 * single bits above the 7-bit mask alpha.
 */
package mark.via.home.model;

/**
 * Home page options packed in one int: mask alpha % bits 0-6, search part hidden 7, background blur 8.
 */
public class CustomInfo extends PackedInfo {
    public CustomInfo(int flags) {
        super(flags);
    }

    public int getMaskAlpha() { return get(0, 127); }
    public void setMaskAlpha(int v) { set(0, 127, v); }
    public boolean isSearchHidden() { return get(7, 1) == 1; }
    public void setSearchHidden(boolean v) { set(7, 1, v ? 1 : 0); }
    public boolean isBlurEnabled() { return get(8, 1) == 1; }
    public void setBlurEnabled(boolean v) { set(8, 1, v ? 1 : 0); }
}
