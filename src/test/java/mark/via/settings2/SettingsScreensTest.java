/*
 * Drives the settings screens under Robolectric and checks the effects reach the browser. Screens
 * are opened through Navigator from the browser, or found by simple-name tag after a click opened
 * them. Rows are clicked only after the RecyclerView is forced through measure and layout, and
 * back is sent as key events. Effects are read from the WebView's settings and user agent, from
 * homepage.css in the app's files directory, and from reload counts. The remaining tests call
 * ConfigValue, UserAgentUtils, LogoInfo and BackgroundInfo directly to fix their default, override
 * and packing rules.
 */
package mark.via.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.checklist.CheckableItemAdapter;
import app.picker.DataChecker;
import app.resources.Navigator;
import app.ui.fragment.Switchable;
import mark.via.backup2.AppConfig;
import mark.via.home.model.BackgroundInfo;
import mark.via.home.model.LogoInfo;
import mark.via.homepage.HomepageGenerator;
import mark.via.model.ConfigValue;
import mark.via.settings.SettingsData;
import mark.via.util.UserAgentUtils;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.browser.BrowserFragment;
import mark.via.gip.R;
import mark.via.home.HomeFragment;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static Shell start() {
        AppDriver.installWebView();
        return AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Opens a screen the way its caller does: from the browser. */
    private static Fragment open(Shell shell, Class<? extends Fragment> screen) {
        Navigator.open(AppDriver.browser(shell), screen);
        AppDriver.idle();
        return shell.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
    }

    /**
     * Only looks up by tag without navigating, for screens that a click or dialog has already
     * opened.
     */
    private static Fragment top(Shell shell, Class<? extends Fragment> screen) {
        return shell.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
    }

    /**
     * Depth-first pre-order search that includes root itself; it returns the first view of the
     * type found, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A RecyclerView makes no view holders until measured and laid out, so it is sized to an exact
     * 1080x1920 first. Position must be among the rows that fit in that height.
     */
    private static void clickRow(Fragment screen, int position) {
        RecyclerView list = find(screen.requireView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.idle();
    }

    /**
     * Matches content description or visible text and clicks the first hit; it fails with
     * IndexOutOfBoundsException when nothing matches.
     */
    private static void clickAction(Fragment screen, String description) {
        ArrayList<View> views = new ArrayList<>();
        screen.requireView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        AppDriver.idle();
    }

    /**
     * The back key goes through the activity's key dispatch as a down/up pair, the way a hardware
     * key would.
     */
    private static void back(Shell shell) {
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
    }

    /**
     * Loads the URL, then reads the agent the browser applied to the WebView for it.
     */
    private static String loadedAgent(Shell shell, String url) {
        BrowserFragment browser = AppDriver.browser(shell);
        browser.loadUrl(url);
        AppDriver.idle();
        return browser.getCurrentTab().getCurrentTab().getSettings().getUserAgentString();
    }

    /** A site added in the list gets its own settings; each toggle toggles, and the site's pages use them. */
    @Test
    public void siteSettingsAreSavedListedAndApplied() {
        Shell shell = start();
        Fragment list = open(shell, DomainListFragment.class);
        clickAction(list, "Add");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("https://site.example/page");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        Fragment site = top(shell, SiteSettingsFragment.class);
        // Both the list and the site screen carry the "Site settings" title exactly once.
        for (Fragment screen : new Fragment[]{list, site}) {
            ArrayList<View> titles = new ArrayList<>();
            screen.requireView().findViewsWithText(titles, "Site settings", View.FIND_VIEWS_WITH_TEXT);
            assertEquals(1, titles.size());
        }
        // Rows 0, 2 and 3 are toggled; the checks below expect a desktop agent and blocked network
        // images for this site.
        clickRow(site, 0);
        clickRow(site, 2);
        clickRow(site, 3);
        back(shell);
        // After returning, the list holds the one added site.
        assertEquals(1, find(list.requireView(), RecyclerView.class).getAdapter().getItemCount());
        back(shell);

        String agent = loadedAgent(shell, "https://site.example/");
        assertTrue(agent, agent.contains("(X11; Linux x86_64)"));
        assertTrue(AppDriver.browser(shell).getCurrentTab().getCurrentTab().getSettings().getBlockNetworkImage());
        // Another host keeps the mobile agent, so the settings apply per site.
        assertFalse(loadedAgent(shell, "https://other.example/").contains("X11"));
    }

    /** A tap on a site's agent row before the agents are loaded opens nothing; once loaded, their list. */
    @Test
    public void siteAgentRowWaitsForTheAgents() {
        Shell shell = start();
        // The test scheduler replaces RxJava's io scheduler, so io work runs only when
        // triggerActions is called; finally removes the handler again.
        TestScheduler io = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            Fragment site = open(shell, SiteSettingsFragment.class);
            Dialog before = ShadowDialog.getLatestDialog();
            clickRow(site, 1);
            // The same latest dialog means the tap opened nothing while the agents were still
            // queued.
            assertSame(before, ShadowDialog.getLatestDialog());
            // Runs the queued agent load, and the idle delivers its result on the main thread.
            io.triggerActions();
            AppDriver.idle();
            clickRow(site, 1);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }

    /** The site list rebuilt in place (the night-mode switch) shows its empty placeholder again. */
    @Test
    public void emptyPlaceholderShowsAfterRebuild() {
        Shell shell = start();
        // Sites another test stored may outlive it.
        AppHolder.getDataStore().getSiteSettingKeys().forEach(AppHolder.getDataStore()::removeSiteSetting);
        Fragment list = open(shell, DomainListFragment.class);
        ((Switchable) list).onNightModeChanged(true);
        AppDriver.idle();
        // The list being GONE means the empty placeholder is showing in its place.
        assertEquals(View.GONE, find(list.requireView(), RecyclerView.class).getVisibility());
    }

    /** The dim-mode row shows the saved value when reopened from the settings, before the browser applies it. */
    @Test
    public void dimModeRowShowsTheSavedValue() {
        Shell shell = start();
        Fragment general = open(shell, GeneralSettingsFragment.class);
        // Row 3 of the general settings opens ThemeAlphaFragment.
        clickRow(general, 3);
        Fragment screen = top(shell, ThemeAlphaFragment.class);
        clickRow(screen, 1);
        // The value after the toggle is what must have been saved.
        boolean saved = ((CheckableItemAdapter) find(screen.requireView(), RecyclerView.class).getAdapter()).getItem(1).isChecked();
        back(shell);
        // Reopening creates a new ThemeAlphaFragment, so a match means it read the stored value.
        clickRow(general, 3);
        screen = top(shell, ThemeAlphaFragment.class);
        assertEquals(saved, ((CheckableItemAdapter) find(screen.requireView(), RecyclerView.class).getAdapter()).getItem(1).isChecked());
    }

    /** An agent added in the list and picked there is the one the pages get. */
    @Test
    public void chosenUserAgentIsUsedByPages() {
        Shell shell = start();
        // the menu's user-agent item
        AppDriver.browser(shell).onMenuItem(19, false);
        AppDriver.idle();
        Fragment list = top(shell, UserAgentFragment.class);
        // Four agents are listed before one is added, so the new one lands at position 4.
        assertEquals(4, find(list.requireView(), RecyclerView.class).getAdapter().getItemCount());
        clickAction(list, "Add");
        Fragment edit = top(shell, UserAgentEditFragment.class);
        ((EditText) edit.requireView().findViewById(R.id.title_input)).setText("Robot");
        ((EditText) edit.requireView().findViewById(R.id.content_input)).setText("RobotAgent/1.0");
        clickAction(edit, "Save");

        // Picking the new row makes it the current agent; the page gets its string exactly.
        clickRow(list, 4);
        back(shell);
        assertEquals("RobotAgent/1.0", loadedAgent(shell, "https://example.com/"));
    }

    /**
     * Reads the generated homepage.css from the app's files directory as UTF-8.
     */
    private static String css(Shell shell) throws Exception {
        return new String(Files.readAllBytes(new File(shell.getFilesDir(), "homepage.css").toPath()), StandardCharsets.UTF_8);
    }

    /** The favourites panel of the home design screen changes the home page, which the browser reloads. */
    @Test
    public void homeDesignPanelChangesTheHomePage() throws Exception {
        Shell shell = start();
        // Baseline reload count, so the check below needs exactly one more reload.
        int reloads = shadowOf(AppDriver.browser(shell).getCurrentTab().getCurrentTab()).getReloadInvocations();
        Fragment home = open(shell, HomeFragment.class);
        home.requireView().findViewById(R.id.d2).performClick();
        AppDriver.idle();

        // Button d2 shows the design panels; the favourites panel is the child fragment in
        // container bg.
        Fragment panel = home.getChildFragmentManager().findFragmentById(R.id.bg);
        clickRow(panel, 0);
        SeekBar seek = panel.requireView().findViewById(R.id.dh);
        // Worked example: progress 36 is stored as width 60, so the bar's progress is the width
        // minus 24. onStopTrackingTouch is called directly because setProgress alone does not end
        // a drag.
        seek.setProgress(60 - 24);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        AppDriver.idle();
        assertEquals(60, AppHolder.getConfig().getFavoriteInfo().getWidth());
        // The width lands in the CSS at once, before leaving the screen.
        assertTrue(css(shell).contains(".box {margin: 4px 9px 4px; width: 60px;"));

        AppHolder.getConfig().setBackgroundColor(0xFF102030); // as the background panel stores it
        back(shell);
        // Leaving the home design screen reloads the page exactly once.
        assertEquals(reloads + 1, shadowOf(AppDriver.browser(shell).getCurrentTab().getCurrentTab()).getReloadInvocations());
        LayerDrawable behind = (LayerDrawable) shell.findViewById(R.id.browser_web).getBackground();
        // The colour set above is layer 0 of the web container's background.
        assertEquals(0xFF102030, ((ColorDrawable) behind.getDrawable(0)).getColor());
    }

    /** A site's value: unset options follow the global default, set ones override it; it stores and compares by value. */
    @Test
    public void siteValueOverridesOnlyWhatIsSet() {
        // A fresh value has nothing set; its getters return the default they are given, and an
        // unset agent id reads -1000.
        ConfigValue value = new ConfigValue();
        assertTrue(value.isEmpty());
        assertTrue(value.isDesktopMode(true) && !value.isAdBlockEnabled(false));
        assertEquals(-1000, value.getUserAgentId());
        value.setDesktopMode(false);
        value.setAdBlockEnabled(true);
        value.setUserAgentId(-999);
        value.setUserAgent("Site/1");
        assertFalse(value.isEmpty());
        assertFalse(value.isDesktopMode(true));
        assertTrue(value.isAdBlockEnabled(false));
        // JavaScript was never set, so it echoes whichever default is passed.
        assertTrue(value.isJavaScriptEnabled(true) && !value.isJavaScriptEnabled(false));

        // Serialising and parsing keeps every set option, and equals compares by value.
        ConfigValue copy = ConfigValue.parse(value.serialize());
        assertEquals(value, copy);
        assertEquals("Site/1", copy.getUserAgent(null));
        assertFalse(copy.equals(new ConfigValue()));
        // A malformed or empty string parses to null rather than to an empty value.
        assertNull(ConfigValue.parse("{broken"));
        assertNull(ConfigValue.parse(""));
    }

    /** The agent a page gets: the WebView's own (-1), a built-in one, a stored one by id, or the given custom one; desktop rewrites it. */
    @Test
    public void userAgentIsBuiltFromTheChosenId() {
        String own = "Mozilla/5.0 (Linux; Android 14; wv) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36";
        // add returns the new entry's id, which buildUserAgent then resolves from the store.
        int stored = AppHolder.getDataStore().getSettingsStore().add(SettingsData.createType1("Mine", "Mine/2.0"));

        // -1 returns the WebView's own string and ignores the custom one.
        assertEquals(own, UserAgentUtils.buildUserAgent(-1, "ignored", own, false));
        assertTrue(UserAgentUtils.buildUserAgent(-3, null, own, false).contains("iPhone"));
        // A stored id takes the stored string, ignoring both the custom and the own string.
        assertEquals("Mine/2.0", UserAgentUtils.buildUserAgent(stored, own, own, false));
        assertEquals("Custom/3", UserAgentUtils.buildUserAgent(-999, "Custom/3", own, false));
        // -999 with an empty custom string falls back to the own string.
        assertEquals(own, UserAgentUtils.buildUserAgent(-999, "", own, false));
        // Worked example: desktop mode turns "(Linux; Android 14; wv)" into "(X11; Linux x86_64)"
        // and drops "Mobile " while the rest stays.
        assertEquals("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/120.0 Safari/537.36",
                UserAgentUtils.buildUserAgent(-1, null, own, true));
        assertTrue(UserAgentUtils.isCustom(stored) && !UserAgentUtils.isCustom(-2));
    }

    /** Design words keep their other fields when one is set; the background tone switch beats the colour's guess in the CSS. */
    @Test
    public void designInfoPackingAndToneOverride() throws Exception {
        // Setting the radius leaves the other packed fields as they were: height 72 and width 0.
        LogoInfo logo = new LogoInfo(193766400);
        logo.setRadius(100);
        assertEquals(72, logo.getHeight());
        assertEquals(0, logo.getWidth());
        assertEquals(100, logo.getRadius());

        AppConfig config = AppHolder.getConfig();
        // Black background with dim 40 and no tone override, stored before start so the first
        // homepage CSS uses it.
        config.setBackgroundColor(0xFF000000);
        BackgroundInfo info = new BackgroundInfo(0);
        info.setDimAmount(40);
        config.setBackgroundInfo(info);
        Shell shell = start();
        // With no override, the colour's own guess gives light text on the black background.
        assertTrue(css(shell).contains("#search_input,#search_submit{color:#fafafa;}"));

        info.setLightModeOverride(true);
        info.setLightMode(true);
        // Setting the tone flags keeps the dim amount packed beside them.
        assertEquals(40, info.getDimAmount());
        config.setBackgroundInfo(info);
        DataChecker.getInstance().check(12);
        // The homepage is regenerated explicitly so the CSS reflects the changed info before it is
        // read.
        HomepageGenerator.generateHomepage(shell);
        // The light-mode override wins over the black colour and gives dark text.
        assertTrue(css(shell).contains("#search_input,#search_submit{color:#1b1b1b;}"));
    }
}
