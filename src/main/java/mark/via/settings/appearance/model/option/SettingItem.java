/*
 * Base of the rows in an appearance panel. Each row has a fixed id, plus a title and an icon held
 * in package-private fields that the subclasses' builders fill in. The static factories create the
 * concrete item through its package-private constructor and wrap it in that item's Builder, so
 * code outside the package gets items only through these builders.
 */
package mark.via.settings.appearance.model.option;

import android.graphics.drawable.Drawable;

/**
 * One row of an appearance panel: a header (opens something), a switch or a seek value.
 */
public abstract class SettingItem {
    /**
     * Set once, at construction; title and icon stay null until a builder sets them.
     */
    private final int id;
    String title;
    Drawable icon;

    SettingItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The line under the title: a summary, the switch state's text or the seek value. */
    public abstract String getSummary();

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Each factory call hands its builder a fresh item, so two calls never share an item.
     */
    public static HeaderItem.Builder headerBuilder(int id) {
        return new HeaderItem.Builder(new HeaderItem(id));
    }

    public static SwitchItem.Builder switchBuilder(int id) {
        return new SwitchItem.Builder(new SwitchItem(id));
    }

    public static SeekItem.Builder seekBuilder(int id) {
        return new SeekItem.Builder(new SeekItem(id));
    }
}
