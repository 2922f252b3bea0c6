/*
 * Assigns the package-private adBlocker field of a SyncFragment from outside the class.
 */
package mark.via.settings2;

import app.adblock.AdBlocker;

public final class SyncFragmentBinder {
    public static void bindAdBlocker(SyncFragment syncFragment, AdBlocker adBlocker) {
        syncFragment.adBlocker = adBlocker;
    }
}
