package mark.via.home.model;

/**
 * Home background options packed in one int: dim % bits 0-6, manual light/dark choice 7, dark 8 (read only when manual).
 */
public class BackgroundInfo {
    private int flags;

    public BackgroundInfo(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    private int get(int shift, int mask) {
        return (flags >>> shift) & mask;
    }


    public boolean isManual() { return get(7, 1) == 1; }
    public boolean isDark() { return get(8, 1) == 1; }

    @Override
    public String toString() {
        return "BackgroundInfo{" + Integer.toBinaryString(flags) + "}";
    }
}
