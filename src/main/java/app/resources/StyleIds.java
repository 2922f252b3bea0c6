/*
 * Holds int constants: two fixed literals plus popupDialog and popupItemText, which copy style
 * entries from a generated R class.
 */
package app.resources;

public final class StyleIds {

    public static final int styleOne = 2131755019;

    public static final int styleTwo = 2131755052;

    public static final int popupDialog = mark.via.gip.R.style.kit_popup_dialog;

    public static final int popupItemText = mark.via.gip.R.style.kit_popup_item_text;

}
