/*
 * Holds one int of bit fields that subclasses name.
 */
package mark.via.home.model;

/**
 * A home design setting packed into one int of bit fields; the subclasses name the fields.
 */
public abstract class PackedInfo {
    private int flags;

    protected PackedInfo(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    protected int get(int shift, int mask) {
        return (flags >>> shift) & mask;
    }

    protected void set(int shift, int mask, int value) {
        // Clears the field, then ORs in the masked value: with flags 0, set(7, 127, 50) gives 6400
        // and get(7, 127) returns 50; bits outside the field are unchanged.
        flags = (flags & ~(mask << shift)) | ((value & mask) << shift);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toBinaryString(flags) + "}";
    }
}
