/*
 * Reads and writes home background fields inside one packed int via PackedInfo.
 */
package mark.via.home.model;

/**
 * Home background options packed in one int: dim % bits 0-6, manual light/dark choice 7, light
 * background (dark text) 8, read only when manual.
 */
public class BackgroundInfo extends PackedInfo {
    public BackgroundInfo(int flags) {
        super(flags);
    }

    public int getDimAmount() { return get(0, 127); }
    public void setDimAmount(int v) { set(0, 127, v); }
    public boolean hasLightModeOverride() { return get(7, 1) == 1; }
    public void setLightModeOverride(boolean v) { set(7, 1, v ? 1 : 0); }
    /**
     * Bit 8 is kept even while bit 7 is clear, so clearing the override and setting it again
     * restores the earlier light or dark choice.
     */
    public boolean isLightMode() { return get(8, 1) == 1; }
    public void setLightMode(boolean v) { set(8, 1, v ? 1 : 0); }
}
