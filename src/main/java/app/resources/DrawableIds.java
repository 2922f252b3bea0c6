/*
 * Holds four fixed int constants that callers reference by name instead of literals.
 */
package app.resources;

public final class DrawableIds {

    public static final int drawableOne = 2130837510;

    public static final int drawableTwo = 2130837514;

    public static final int drawableThree = 2130837515;

    public static final int drawableFour = 2130837516;

}
