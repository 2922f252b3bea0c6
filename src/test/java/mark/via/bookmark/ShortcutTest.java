/*
 * Checks the add-to-home-screen flow by reading pinned shortcuts back from ShortcutManager.
 * shortcutDialog loads a URL in the current tab, opens that menu item, types a name and saves. The
 * tests then compare the pinned shortcuts' ids, labels and intents. Pins build up across calls
 * within one test, so the counts asserted later include earlier pins.
 */
package mark.via.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.gip.R;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    private static Dialog shortcutDialog(Shell shell, String url, String name) {
        // The page is loaded and idled first so the dialog reads this URL as the current page.
        AppDriver.browser(shell).loadUrl(url);
        AppDriver.idle();
        BookmarkDialogsTest.menuItem(shell, true, 1).performClick(); // 12: add to home screen
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.b6)).setText(name);
        dialog.findViewById(R.id.es).performClick();
        AppDriver.idle();
        return dialog;
    }

    /** Menu 12 pins a launcher shortcut named as typed, which opens the page in Shell. */
    @Test
    public void menuPinsShortcutThatOpensThePage() {
        String url = "https://example.com/s";
        Shell shell = BookmarkDialogsTest.open(url);
        assertFalse(shortcutDialog(shell, url, "Shop").isShowing());

        List<ShortcutInfo> pinned = shell.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        ShortcutInfo shortcut = pinned.get(0);
        // The id joins "sc_", the host with dots turned to underscores ("example.com" to
        // "example_com") and the URL's hashCode. The same URL always gives the same id, so saving
        // it again replaces the shortcut instead of adding one.
        assertEquals("sc_example_com" + url.hashCode(), shortcut.getId());
        assertEquals("Shop", shortcut.getShortLabel().toString());
        assertEquals("Shortcut added: example.com", ShadowToast.getTextOfLatestToast());

        Intent intent = shortcut.getIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A fresh Shell is built from the shortcut's own intent, as the launcher would start it.
        Shell opened = Robolectric.buildActivity(Shell.class, intent).setup().get();
        AppDriver.idle();
        assertEquals(url, AppDriver.browser(opened).getCurrentTab().getUrl());
    }

    /** The same URL updates its shortcut, another URL on the host gets its own, and an empty name pins nothing. */
    @Test
    public void sameUrlUpdatesOtherUrlPinsEmptyNameSkips() {
        Shell shell = BookmarkDialogsTest.open("https://example.com/1");
        ShortcutManager manager = shell.getSystemService(ShortcutManager.class);
        shortcutDialog(shell, "https://example.com/1", "One");
        shortcutDialog(shell, "https://example.com/1", "One again");
        // The second save for the same URL keeps one pin, takes the new label and reports
        // "updated".
        assertEquals(1, manager.getPinnedShortcuts().size());
        assertEquals("One again", manager.getPinnedShortcuts().get(0).getShortLabel().toString());
        assertEquals("Shortcut updated: example.com", ShadowToast.getTextOfLatestToast());

        // Another path on the same host hashes differently, so it gets a second pin.
        shortcutDialog(shell, "https://example.com/2", "Two");
        assertEquals(2, manager.getPinnedShortcuts().size());
        // An empty name still closes the dialog but pins nothing, so the count stays 2.
        assertFalse(shortcutDialog(shell, "https://example.com/3", "").isShowing());
        assertEquals(2, manager.getPinnedShortcuts().size());
    }
}
