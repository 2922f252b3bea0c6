/*
 * Holds one list row's id, title, optional subtitle and three on/off states packed as bits of one
 * int, read and written through hasFlag and setFlag. Every constructor ends in the five-argument
 * one, and CheckableItemAdapter reads these states each time it binds a row.
 */
package app.checklist;

/**
 * @Description: 可以复选的item
 */
public class CheckableItem {
    private int id;
    private String title;
    private String subtitle;
    // 0x01: disabled, 0x02: checked, 0x04: checkable
    private int flags;

    public CheckableItem(int id, String title) {
        this(id, title, null, false, false);
    }

    public CheckableItem(int id, String title, String subtitle) {
        this(id, title, subtitle, false, false);
    }

    /**
     * Always marks the item checkable; the boolean argument becomes the initial checked state, as
     * in the three-argument form further down.
     */
    public CheckableItem(int id, String title, String subtitle, boolean checkable) {
        this(id, title, subtitle, true, checkable);
    }

    /**
     * The fifth argument sets the checked bit, not the disabled one, so every item built through
     * here starts enabled.
     */
    public CheckableItem(int id, String title, String subtitle, boolean checkable, boolean isEnable) {
        this.setId(id);
        this.setTitle(title);
        this.setSubtitle(subtitle);
        this.setCheckable(checkable);
        this.setChecked(isEnable);
    }

    public CheckableItem(int id, String title, boolean checkable) {
        this(id, title, null, true, checkable);
    }

    /**
     * Bit 0x01 is stored inverted, as disabled, so a new item, whose flags start at zero, is
     * enabled, unchecked and not checkable.
     */
    private boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    private void setFlag(int flag, boolean enable) {
        // Sets or clears only the given bit, e.g. flags 6 (checked and checkable) with
        // setChecked(false) gives 6 & ~2 = 4.
        flags = enable ? flags | flag : flags & ~flag;
    }

    public int getId() {
        return this.id;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isChecked() {
        return this.hasFlag(0x02);
    }

    public boolean isCheckable() {
        return this.hasFlag(0x04);
    }

    public boolean isEnabled() {
        return !this.hasFlag(0x01);
    }

    public void setChecked(boolean enable) {
        this.setFlag(0x02, enable);
    }

    public void setCheckable(boolean enable) {
        this.setFlag(0x04, enable);
    }

    public void setEnabled(boolean enable) {
        this.setFlag(0x01, !enable);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the new state, so a caller can act on it without reading it again.
     */
    public boolean toggleChecked() {
        boolean checked = !this.isChecked();
        this.setChecked(checked);
        return checked;
    }
}
