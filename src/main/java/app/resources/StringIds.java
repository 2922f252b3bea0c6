/*
 * Holds int constants: three fixed literals plus emptyHint, which copies a string entry from a
 * generated R class.
 */
package app.resources;

public final class StringIds {

    public static final int stringOne = 2131689582;

    public static final int stringTwo = 2131689676;

    public static final int stringThree = 2131689795;

    public static final int emptyHint = mark.via.gip.R.string.kit_empty_hint;

}
