/*
 * A background choice that is one colour int with a display name. matches compares only the ints,
 * so a colour from elsewhere selects the cell holding the same value, whatever its name.
 */
package mark.via.settings.appearance.model.choice;

/**
 * A solid background colour; transparent stands for the default.
 */
public class ColorItem extends SelectItem {
    private final int color;
    private final String name;

    public ColorItem(int color, String name) {
        this.color = color;
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean matches(SelectItem other) {
        return other instanceof ColorItem && ((ColorItem) other).color == color;
    }
}
