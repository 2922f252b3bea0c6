/*
 * Checks whether a launcher shortcut id is already in use by searching the shortcuts that
 * ShortcutManagerCompat reports.
 */
package mark.via.base.shortcut;

import android.content.Context;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

/**
 * The app's launcher shortcuts.
 */
public final class ShortcutSupport {
    private ShortcutSupport() {
    }

    /**
     * True when a pinned or dynamic shortcut with this id exists.
     */
    public static boolean hasShortcut(Context context, String id) {
        // The two flags are combined so one query covers pinned and dynamic shortcuts; ids compare
        // exactly, and a null id never matches.
        for (ShortcutInfoCompat info : ShortcutManagerCompat.getShortcuts(context,
                ShortcutManagerCompat.FLAG_MATCH_PINNED | ShortcutManagerCompat.FLAG_MATCH_DYNAMIC)) {
            if (info.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
