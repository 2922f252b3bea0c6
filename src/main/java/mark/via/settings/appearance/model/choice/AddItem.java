/*
 * Matches any other AddItem, so the import cell is found by its type alone.
 */
package mark.via.settings.appearance.model.choice;

/**
 * The cell that imports an image as the background.
 */
public class AddItem extends SelectItem {

    @Override
    public boolean matches(SelectItem other) {
        return other instanceof AddItem;
    }
}
