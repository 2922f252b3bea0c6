package app.resources;

/**
 * Compile-time int ids. Values must stay in step with the app's resources.
 */
public final class StyleIds {

    public static final int styleOne = 2131755019;

    public static final int styleTwo = 2131755052;

}
