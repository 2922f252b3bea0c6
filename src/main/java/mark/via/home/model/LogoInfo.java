/*
 * Reads and writes the home logo's size, radius and text style inside one packed int via
 * PackedInfo.
 */
package mark.via.home.model;

/**
 * Home logo design packed in one int: width bits 0-6, height 7-13 (0 = default), corner radius % 14-20
 * (the panel's "Corner radius" row), text size 21-26, bold 27, italic 28.
 */
public class LogoInfo extends PackedInfo {
    public LogoInfo(int flags) {
        super(flags);
    }

    public int getWidth() { return get(0, 127); }
    public void setWidth(int v) { set(0, 127, v); }
    public int getHeight() { return get(7, 127); }
    public void setHeight(int v) { set(7, 127, v); }
    public int getRadius() { return get(14, 127); }
    public void setRadius(int v) { set(14, 127, v); }
    public int getTextSize() { return get(21, 63); }
    /**
     * Text size has 6 bits, 0 to 63; setTextSize(70) stores 6.
     */
    public void setTextSize(int v) { set(21, 63, v); }
    public boolean isBold() { return get(27, 1) == 1; }
    public void setBold(boolean v) { set(27, 1, v ? 1 : 0); }
    /**
     * Bit 28 is the highest used here, so bits 29 to 31 are left untouched by every setter.
     */
    public boolean isItalic() { return get(28, 1) == 1; }
    public void setItalic(boolean v) { set(28, 1, v ? 1 : 0); }
}

