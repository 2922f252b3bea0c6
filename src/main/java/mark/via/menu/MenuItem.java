/*
 * Value holder for one menu entry. With no setters, the title, icon, enabled and checked values
 * stay as given to the constructor.
 */
package mark.via.menu;

import android.graphics.drawable.Drawable;

public class MenuItem {

    private final int id;
    private String title;
    private Drawable icon;
    private boolean enabled;
    private boolean checked;

    /**
     * The argument order puts the icon before the title, unlike the field order.
     */
    public MenuItem(int id, Drawable icon, String title, boolean enabled, boolean checked) {
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.enabled = enabled;
        this.checked = checked;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }
}
