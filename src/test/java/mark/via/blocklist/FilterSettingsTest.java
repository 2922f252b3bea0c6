/*
 * Drives the ad-block settings page with one custom rule present. Row 0 turns blocking on, and its
 * summary then shows rule count and size; row 1 switches the rules option off. Rows 2 and 3 open
 * the custom-rules and subscription screens. Backing out shows the rules switch reaches the
 * blocker only when the settings page is left.
 */
package mark.via.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.adblock.AdBlocker;
import mark.via.AppDriver;
import mark.via.Screens;
import mark.via.Shell;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class FilterSettingsTest {

    /** The ad-block screen turns blocking on with the rule count and size shown, switches the rules off, opens its two screens. */
    @Test
    public void switchesShowTotalsAndOpenScreens() {
        Shell shell = Screens.launch();
        AdBlocker adBlocker = AppHolder.getAdBlocker();
        adBlocker.addCustomFilter("||ads.example^");
        AppDriver.idle();
        FilterSettingsFragment page = Screens.open(shell, FilterSettingsFragment.class);
        // The summary joins the title and the off text, read through Screens.text.
        assertEquals("Ad blocking | Off: ads are shown", Screens.text(Screens.row(page, 0)));

        Screens.row(page, 0).performClick();
        assertTrue(AppHolder.getConfig().getWebFlags().isAdBlock());
        // The count and byte size come from the single custom rule added above.
        assertEquals("Ad blocking | 1 rules, 15 B", Screens.text(Screens.row(page, 0)));

        Screens.row(page, 1).performClick();
        assertFalse(AppHolder.getConfig().isBlockerOptionEnabled());
        // The option is already off in the config, but the blocker still blocks because it has not
        // been told yet.
        assertTrue(adBlocker.shouldBlockUrl("https://ads.example/a.js", "https://site.org/"));
        Screens.row(page, 2).performClick();
        AppDriver.idle();
        assertNotNull(Screens.shown(shell, CustomFilterFragment.class));
        Screens.row(page, 3).performClick();
        AppDriver.idle();
        // Nothing saved yet: the list starts with the built-in subscriptions of the language.
        assertEquals(2, Screens.list(Screens.shown(shell, SubscriptionListFragment.class)).getAdapter().getItemCount());

        // Leaving the screen hands the rules switch to the blocker.
        for (int i = 0; i < 3; i++) {
            // Three back presses close the two screens opened from this page and then the settings
            // page itself.
            shell.onBackPressed();
            AppDriver.idle();
        }
        assertNull(Screens.shown(shell, FilterSettingsFragment.class));
        // With the page gone, the blocker has taken the rules-off switch, so the same URL now
        // passes.
        assertFalse(adBlocker.shouldBlockUrl("https://ads.example/a.js", "https://site.org/"));
    }
}
