package mark.via.home.model;

/**
 * Home favourite box design packed in one int: width bits 0-6, height 7-13 (0 = default), corner radius % 14-20, colour hidden 21, image hidden 22.
 */
public class FavoriteInfo {
    private int flags;

    public FavoriteInfo(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    private int get(int shift, int mask) {
        return (flags >>> shift) & mask;
    }

    private void set(int shift, int mask, int value) {
        flags = (flags & ~(mask << shift)) | ((value & mask) << shift);
    }

    public int getWidth() { return get(0, 127); }
    public void setWidth(int v) { set(0, 127, v); }
    public int getHeight() { return get(7, 127); }
    public void setHeight(int v) { set(7, 127, v); }
    public int getRadius() { return get(14, 127); }
    public void setRadius(int v) { set(14, 127, v); }
    public boolean isColorHidden() { return get(21, 1) == 1; }
    public void setColorHidden(boolean v) { set(21, 1, v ? 1 : 0); }
    public boolean isImageHidden() { return get(22, 1) == 1; }
    public void setImageHidden(boolean v) { set(22, 1, v ? 1 : 0); }
    /** The favourite editor's names: the radius %, letters without a coloured tile, no site icons. */
    public int getRadiusPercent() { return getRadius(); }
    public boolean isShowLetter() { return isColorHidden(); }
    public boolean isNoIcon() { return isImageHidden(); }

    @Override
    public String toString() {
        return "FavoriteInfo{" + Integer.toBinaryString(flags) + "}";
    }
}
