/*
 * Holds two fixed int constants that callers reference by name.
 */
package app.resources;

public final class ColorIds {

    public static final int colorOne = 2131099664;

    public static final int colorTwo = 2131099668;

}
