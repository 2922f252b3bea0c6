/*
 * Launches the browser on an add-on page and calls the page's JavaScript bridge directly. Passing
 * the same add-on JSON to addon() twice first installs it and then uninstalls it, each time after
 * a confirmation dialog. After each step the test checks the bridge's installed-ID list and the
 * data store.
 */
package mark.via.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import mark.via.AppDriver;
import mark.via.browser.BrowserBridge;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class AddonInstallTest {

    private static void confirm() {
        // Idling first lets the dialog posted by the bridge appear; idling after the positive
        // click lets the install or uninstall finish.
        AppDriver.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /** An add-on page installs an add-on through the page bridge, sees it installed, and uninstalls it. */
    @Test
    public void pageInstallsAndUninstallsAddon() {
        AppDriver.installWebView();
        BrowserBridge via = (BrowserBridge) AppDriver.browser(AppDriver.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.browser.example/addons/"))).get()).getJsBridge();
        // The add-on's url pattern is "*", so resolveAddonCode returns its code for any page, as
        // checked below.
        String addon = "{\"id\":77,\"name\":\"Dark pages\",\"author\":\"a\",\"url\":\"*\",\"code\":\"document.body.style.background='#000'\"}";

        via.addon(addon);
        confirm();
        assertEquals("[77]", via.getInstalledAddonID());
        assertEquals("document.body.style.background='#000'", AppHolder.getDataStore().resolveAddonCode("https://any.example/"));

        // The same id a second time uninstalls it, leaving "[]" and an empty add-on list.
        via.addon(addon);
        confirm();
        assertEquals("[]", via.getInstalledAddonID());
        assertTrue(AppHolder.getDataStore().getAddons().isEmpty());
    }
}
