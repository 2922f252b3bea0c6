/*
 * Writes a fragment's package-private adBlocker field from outside the class, so it has to stay in
 * the fragment's package.
 */
package mark.via.settings2;

import app.adblock.AdBlocker;

public final class GeneralSettingsBinder {
    /**
     * Stores the given blocker on the fragment; null passes through unchecked.
     */
    public static void attachAdapter(GeneralSettingsFragment fragment, AdBlocker adBlocker) {
        fragment.adBlocker = adBlocker;
    }
}
