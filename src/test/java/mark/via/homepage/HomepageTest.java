/*
 * Checks the generated home page file and its CSS against stored favourites and design settings.
 * Favourites are history entries inserted through the data store, and a DataChecker.check call
 * marks what changed. The next resume or generateHomepage call rewrites the HTML and CSS in the
 * app's files, which the tests read straight from disk. The browser side is checked through the
 * shadowed web view: reload counts after resume, and the URL loaded through the page's JavaScript
 * bridge.
 */
package mark.via.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.browser.tab.TabWebView;
import app.browser.util.UrlUtils;
import app.picker.DataChecker;
import app.tabs.TabController;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.backup2.AppConfig;
import mark.via.background.BackgroundManager;
import mark.via.browser.BrowserBridge;
import mark.via.browser.BrowserFragment;
import mark.via.home.model.AddressBarLayout;
import mark.via.home.model.CustomInfo;
import mark.via.home.model.FavoriteInfo;
import mark.via.home.model.LogoInfo;
import mark.via.model.HistoryItem;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

    /**
     * The home URL is a file URL, so its path part is read from disk as UTF-8 text.
     */
    private static String read(String fileUrl) throws Exception {
        return new String(Files.readAllBytes(new File(Uri.parse(fileUrl).getPath()).toPath()), StandardCharsets.UTF_8);
    }

    /** The home page holds the favourites and the search box; its bridge searches in the tab; a new favourite shows after resume. */
    @Test
    public void homepageShowsFavouritesSearchesAndFollowsChanges() throws Exception {
        AppDriver.installWebView();
        AppHolder.getDataStore().insertEntry(new HistoryItem("https://example.com/", "Example"));
        ActivityController<Shell> controller = AppDriver.launch(new Intent(Intent.ACTION_MAIN));
        BrowserFragment browser = AppDriver.browser(controller.get());
        TabController tab = browser.getCurrentTab();
        String home = tab.getUrl();
        String html = read(home);
        assertTrue(html.contains("<a href=\"https://example.com/\" title=\"Example\"></a>"));
        assertTrue(html.contains("id=\"search_input\"") && html.contains("window.via.search(q)"));

        ShadowWebView view = shadowOf(tab.getCurrentTab());
        controller.pause().resume();
        AppDriver.idle();
        // With nothing flagged, pause and resume leave the page as it is and do not reload it.
        assertEquals(0, view.getReloadInvocations());

        // As FavoriteActions adds one: store it and flag the home page.
        AppHolder.getDataStore().insertEntry(new HistoryItem("https://example.org/", "Other"));
        DataChecker.getInstance().check(1);
        controller.pause().resume();
        AppDriver.idle();
        assertTrue(read(home).contains("<a href=\"https://example.org/\" title=\"Other\"></a>"));
        // The new entry is in the rewritten file, and the tab reloads exactly once to show it.
        assertEquals(1, view.getReloadInvocations());

        ((BrowserBridge) view.getJavascriptInterface("via")).search("cats and dogs");
        AppDriver.idle();
        // The page's search box calls window.via.search, so calling the bridge registered as "via"
        // acts like a search from the page. The expected URL comes from the same helper and the
        // configured search URL.
        String search = UrlUtils.fixUrlWithSearch("cats and dogs", AppHolder.getConfig().getSearchUrl());
        assertEquals(search, shadowOf(browser.getCurrentTab().getCurrentTab()).getLastLoadedUrl());
    }

    /** In night mode a light background colour gets the strongest dim, not an overflowed weak one. */
    @Test
    public void nightModeDimsALightBackgroundFully() {
        AppConfig config = AppHolder.getConfig();
        config.setNightMode(true);
        config.setBackgroundColor(Color.WHITE);
        LayerDrawable background = (LayerDrawable) BackgroundManager.createBackground(RuntimeEnvironment.getApplication());
        // Layer 1 is the dimming colour over the background; with a white background in night mode
        // its alpha must be the full 255.
        assertEquals(255, Color.alpha(((ColorDrawable) background.getDrawable(1)).getColor()));
    }

    /** Favourite boxes: tags dropped, text and URL escaped once, and a six-digit colour with every channel in 90..217. */
    @Test
    public void favouriteBoxEscapesTextAndColoursFromUrl() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String url = "https://a.example/?x=1&y=2";
        AppHolder.getDataStore().insertEntry(new HistoryItem(url, "<b>Tom & \"Jerry\"</b>"));
        DataChecker.getInstance().check(1);
        // generateHomepage returns the file URL of the page it wrote.
        String html = read(HomepageGenerator.generateHomepage(ctx));

        // The <b> tags are dropped and the rest is escaped once, so & becomes &amp; and not
        // &amp;amp;, and quotes become &quot; in both the text and the title attribute.
        assertTrue(html.contains("<p class=\"url\">Tom &amp; &quot;Jerry&quot;</p>"));
        assertTrue(html.contains("<a href=\"https://a.example/?x=1&amp;y=2\" title=\"Tom &amp; &quot;Jerry&quot;\">"));
        // The box shows the first letter of the cleaned title, T, on a background colour written
        // as lowercase hex.
        Matcher box = Pattern.compile("<p class=\"title\" style=\"background:#([0-9a-f]+);\">T</p>").matcher(html);
        assertTrue(html, box.find());
        assertEquals(6, box.group(1).length());
        int color = Integer.parseInt(box.group(1), 16);
        // Shifts 0, 8 and 16 pick blue, green and red from the packed RGB value; each must lie in
        // 90..217.
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (color >> shift) & 0xff;
            assertTrue(channel >= 90 && channel <= 217);
        }
    }

    /** The packed design settings drive the CSS: box size and radius, hidden colour, logo text, underlined bar, hidden search. */
    @Test
    public void designSettingsDriveTheCss() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        AppConfig config = AppHolder.getConfig();
        FavoriteInfo favorite = new FavoriteInfo(0);
        favorite.setWidth(60);
        favorite.setRadius(50);
        favorite.setColorHidden(true);
        config.setFavoriteInfo(favorite);
        // A packed LogoInfo value; the CSS checks below expect it as 30px italic logo text.
        config.setLogoInfo(new LogoInfo((30 << 21) | (1 << 28)));
        AddressBarLayout bar = new AddressBarLayout(0);
        bar.setUnderline(true);
        bar.setRadius(100);
        config.setAddressBarLayout(bar);
        CustomInfo custom = new CustomInfo(0);
        custom.setSearchHidden(true);
        config.setCustomInfo(custom);
        // Flags the changed settings so the generator writes them into homepage.css.
        DataChecker.getInstance().check(12);
        HomepageGenerator.generateHomepage(ctx);
        String css = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "homepage.css").toPath()), StandardCharsets.UTF_8);

        // Height 0 takes the width; the radius is 50% of half the shorter side.
        assertTrue(css.contains(".box {margin: 4px 9px 4px; width: 60px;"));
        // Here the box is 60 by 60; half the shorter side is 30, and 50% of that gives the 15px
        // radius.
        assertTrue(css.contains(".overlay {position: absolute;left: 0;top: 0;border-radius: 15px;width:60px;height: 60px;}"));
        // A light page (the default white) gets dark text.
        assertTrue(css.contains("; color: #1b1b1b; width:60px; line-height:60px"));
        assertTrue(css.contains(".logo{font-size:30px;font-style:italic;"));
        // The logo keeps a 72px height when it has no size.
        assertTrue(css.contains("img.smaller{height:72px;"));
        // The underlined bar is drawn with a bottom border and a transparent background.
        assertTrue(css.contains(".search_bar{border-bottom:0px solid") && css.contains("border-radius: 0px; background: rgba(255, 255, 255, 0.0);"));
        // Hiding the search hides its part and sets the content top to 18px.
        assertTrue(css.contains("#content{top:18px}.search_part{display:none;}"));
    }
}
