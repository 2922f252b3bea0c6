/*
 * Start-up tests for the shell activity. Each test launches it through AppDriver and checks what
 * the start path built: the browser's tabs and loaded URLs, the error screen when no WebView was
 * installed, and night mode and language on configuration changes. Other tests cover file logging
 * and the crash hook, and the one-off start-up work on stored settings. Settings are written
 * before launch so the start path reads them. Every test installs the WebView except the
 * error-screen test, which leaves it out on purpose.
 */
package mark.via;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.browser.tab.TabWebView;
import app.picker.DataChecker;
import com.valmeno.support.crash.CrashHandler;
import mark.via.backup2.AppConfig;
import mark.via.base.FileLogTree;
import mark.via.browser.BrowserFragment;
import mark.via.error.ErrorFragment;
import mark.via.gip.R;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Uses the same file name as the default preferences, the package name plus
        // "_preferences", so values written here are the app's own settings.
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Launcher → Trampoline → Shell → BrowserFragment with one tab on the generated home page. */
    @Test
    public void launcherOpensHomepageTab() throws Exception {
        AppDriver.installWebView();
        Shell shell = AppDriver.launch(launcher()).get();

        BrowserFragment browser = AppDriver.browser(shell);
        assertNotNull(browser);
        assertEquals(1, browser.getTabs().size());
        String url = browser.getCurrentTab().getUrl();
        // The home page is a generated file. Its URL ends in /homepage2.html, and the next line
        // reads the URL's path straight from disk.
        assertTrue(url, url.endsWith("/homepage2.html"));
        String html = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<html"));
        // The first getCurrentTab gives the tab controller, and the second gives that tab's
        // TabWebView. The shadow records the last URL passed to loadUrl.
        TabWebView view = browser.getCurrentTab().getCurrentTab();
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
    }

    /** A VIEW intent opens its URL, at start and later through Shell.onNewIntent. */
    @Test
    public void linkFromOutsideOpensInBrowser() {
        AppDriver.installWebView();
        ActivityController<Shell> controller = AppDriver.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a")));
        BrowserFragment browser = AppDriver.browser(controller.get());
        assertEquals("https://example.com/a", shadowOf(browser.getCurrentTab().getCurrentTab()).getLastLoadedUrl());

        // newIntent goes through Shell.onNewIntent. The second link opens a new tab, which becomes
        // current, so the tab count goes from 1 to 2.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")));
        AppDriver.idle();
        assertEquals(2, browser.getTabs().size());
        assertEquals("https://example.org/b", shadowOf(browser.getCurrentTab().getCurrentTab()).getLastLoadedUrl());
    }

    /** Without a WebView package the error screen shows its message and opens the WebView's store page. */
    @Test
    public void noWebViewShowsErrorScreen() {
        // No installWebView here, so start-up finds no WebView package, creates no browser
        // fragment and shows ErrorFragment first.
        Shell shell = AppDriver.launch(launcher()).get();
        assertNull(shell.getBrowserFragment());
        assertTrue(shell.getSupportFragmentManager().getFragments().get(0) instanceof ErrorFragment);

        TextView message = shell.findViewById(R.id.f2);
        assertEquals(shell.getString(R.string.hv), message.getText().toString());
        shell.findViewById(R.id.em).performClick();
        // Robolectric records started activities instead of running them, so the store intent sent
        // by the tap can be read back here.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.google.android.webview", store.getDataString());
    }

    /** Night mode follows the system without recreating Shell; the language comes from settings. */
    @Test
    public void nightModeAndLanguageFollowSettings() {
        AppDriver.installWebView();
        // commit writes synchronously, so the language is stored before launch reads it.
        prefs().edit().putString("language", "de").commit();
        ActivityController<Shell> controller = AppDriver.launch(launcher());
        Shell shell = controller.get();
        assertEquals("de", shell.getResources().getConfiguration().getLocales().get(0).getLanguage());
        BrowserFragment browser = AppDriver.browser(shell);
        // Robolectric's default configuration is not night, so the app starts in day mode.
        assertTrue(!AppConfig.getInstance(shell).isNightMode());

        // The current configuration is copied so that only uiMode differs, and the locale set from
        // settings stays "de".
        Configuration night = new Configuration(shell.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        AppDriver.idle();

        assertTrue(AppConfig.getInstance(shell).isNightMode());
        // Not recreated: the same fragment is rebuilt (detach/attach) and still shows its tab.
        assertTrue(shell == controller.get() && browser == AppDriver.browser(shell) && browser.isVisible());
        // The tab's WebView still has a parent after the fragment is rebuilt, so it was reattached
        // rather than lost.
        assertNotNull(browser.getCurrentTab().getCurrentTab().getParent());
        assertTrue(isDark(shell));

        night.uiMode = Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        AppDriver.idle();
        assertTrue(!isDark(shell));
    }

    /** The window background and the address bar's text, as drawn. */
    private static boolean isDark(Shell shell) {
        // This cast requires the window background to be a ColorDrawable. For example, a black
        // background (luminance 0) with a white hint (luminance 1) counts as dark.
        int background = ((ColorDrawable) shell.getWindow().getDecorView().getBackground()).getColor();
        int text = ((TextView) shell.findViewById(R.id.browser_address)).getCurrentHintTextColor();
        return Color.luminance(background) < 0.5f && Color.luminance(text) > 0.5f;
    }

    /** Warnings go to logs/log-0.txt through the planted file tree (a lone file is found too); the crash hook is installed. */
    @Test
    public void fileLogsAndCrashHook() throws Exception {
        AppDriver.installWebView();
        AppDriver.launch(launcher());
        FileLogTree tree = null;
        // Scans every planted tree; if there were several FileLogTrees, the last one would be
        // kept.
        for (Timber.Tree t : Timber.forest()) {
            if (t instanceof FileLogTree) {
                tree = (FileLogTree) t;
            }
        }
        assertNotNull(tree);
        Timber.w("disk almost full");
        // The debug entry sits between two warnings to show the file tree drops debug entries but
        // keeps later warnings.
        Timber.d("not kept");
        Timber.w("second warning");
        Context ctx = RuntimeEnvironment.getApplication();
        File log = new File(ctx.getFilesDir(), "logs/log-0.txt");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // One entry a line.
        assertTrue(text.contains("disk almost full\n") && text.contains("second warning\n"));
        assertTrue(!text.contains("not kept"));
        // A single file without a generation pattern is listed under its own name.
        FileLogTree single = FileLogTree.Builder.create().setDirectory(log.getParent()).setCount(1).setPattern("single.txt").build();
        assertEquals(1, single.getLogFiles().size());
        // The stored version is the manifest's, so the next start keeps these logs.
        assertEquals(20220826, AppConfig.getInstance(ctx).getVersionCode());
        // Start-up installs the crash handler as the process-wide default handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    /** Start-up work: saved flags restored, old settings migrated, web settings applied to the page. */
    @Test
    public void startupWorkRuns() {
        AppDriver.installWebView();
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // Stores version 1 and the old "searchweb" key so launch runs its migration. Afterwards
        // the version reads 7 and searchweb=2 has become search engine id -1.
        config.setVersion(1);
        prefs().edit().putInt("searchweb", 2).commit();
        DataChecker saved = DataChecker.getInstance();
        // Flag 40 is saved as checked, then cleared in memory, so only the restore at start-up can
        // make isChecked(40) true again.
        saved.check(40);
        config.saveCheckedState(saved.serializeChecked());
        saved.uncheck(40);

        Shell shell = AppDriver.launch(launcher()).get();

        assertEquals(7, config.getVersion());
        assertEquals(-1, config.getSearchEngineId());
        assertTrue(DataChecker.getInstance().isChecked(40));
        // The config's count reads 1 after this single launch.
        assertEquals(1, config.getCount());
        TabWebView view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }
}
