/*
 * A two-state row whose title and summary both follow the checked flag, with a separate pair of
 * texts for each state.
 */
package mark.via.settings.appearance.model.option;

import android.graphics.drawable.Drawable;

/**
 * An on/off row, with a title and summary for each state.
 */
public class SwitchItem extends SettingItem {
    /**
     * Chooses which pair of texts getTitle and getSummary return. It changes only through
     * setChecked or the builder, and nothing here is notified when it does.
     */
    private boolean checked;
    private String checkedTitle;
    private String checkedSummary;
    private String uncheckedTitle;
    private String uncheckedSummary;

    SwitchItem(int id) {
        super(id);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Replaces the base title entirely, so the inherited title field is never read for a switch; a
     * state whose text was never set gives null.
     */
    @Override
    public String getTitle() {
        return checked ? checkedTitle : uncheckedTitle;
    }

    @Override
    public String getSummary() {
        return checked ? checkedSummary : uncheckedSummary;
    }

    /**
     * Fills the very item it was given, and build returns that same object, so calls made on the
     * builder after build still change the built item.
     */
    public static class Builder {
        private final SwitchItem item;

        Builder(SwitchItem item) {
            this.item = item;
        }

        public Builder checkedText(String title, String summary) {
            item.checkedTitle = title;
            item.checkedSummary = summary;
            return this;
        }

        public Builder uncheckedText(String title, String summary) {
            item.uncheckedTitle = title;
            item.uncheckedSummary = summary;
            return this;
        }

        public Builder checked(boolean checked) {
            item.checked = checked;
            return this;
        }

        public Builder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public SwitchItem build() {
            return item;
        }
    }
}
