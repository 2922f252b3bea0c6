/*
 * Reads and writes the home favourite box design inside one packed int via PackedInfo, and gives
 * the favourite editor alias getters over the same bits.
 */
package mark.via.home.model;

/**
 * Home favourite box design packed in one int: width bits 0-6, height 7-13 (0 = default), corner radius % 14-20, colour hidden 21, image hidden 22.
 */
public class FavoriteInfo extends PackedInfo {
    public FavoriteInfo(int flags) {
        super(flags);
    }

    public int getWidth() { return get(0, 127); }
    /**
     * Width and height take 7 bits each, 0 to 127; larger values wrap.
     */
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
    /**
     * Aliases read the same bits, so setColorHidden(true) makes isShowLetter true; there are no
     * alias setters.
     */
    public boolean isShowLetter() { return isColorHidden(); }
    public boolean isNoIcon() { return isImageHidden(); }
}
