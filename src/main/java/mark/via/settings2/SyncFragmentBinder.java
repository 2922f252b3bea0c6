package mark.via.settings2;

import app.adblock.AdBlocker;

public final class SyncFragmentBinder {
    public static void bindCallback(SyncFragment syncFragment, AdBlocker adBlocker) {
        syncFragment.callback = adBlocker;
    }
}
