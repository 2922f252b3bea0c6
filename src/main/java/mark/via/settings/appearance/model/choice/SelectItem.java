package mark.via.settings.appearance.model.choice;

/**
 * One cell of the background choices (PageAdapter).
 */
public abstract class SelectItem {
    /** Whether the other cell stands for the same choice. */
    public abstract boolean matches(SelectItem other);
}
