/*
 * A setting row whose summary is a stored string rather than something computed from a value. It
 * is set through the builder or setSummary. The builder writes straight into the item it was given
 * and build returns that same object, so a builder used again changes an item already built.
 */
package mark.via.settings.appearance.model.option;

import android.graphics.drawable.Drawable;

/**
 * A row that opens something (a list or a dialog); its summary tells the current choice.
 */
public class HeaderItem extends SettingItem {
    private String summary;

    HeaderItem(int id) {
        super(id);
    }

    @Override
    public String getSummary() {
        return summary;
    }

    /**
     * After a change the row needs a rebind before the new summary is drawn, because the adapter
     * reads getSummary only when binding.
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    public static class Builder {
        private final HeaderItem item;

        Builder(HeaderItem item) {
            this.item = item;
        }

        public Builder title(String title) {
            item.title = title;
            return this;
        }

        public Builder summary(String summary) {
            item.summary = summary;
            return this;
        }

        public Builder icon(Drawable icon) {
            item.icon = icon;
            return this;
        }

        public HeaderItem build() {
            return item;
        }
    }
}
