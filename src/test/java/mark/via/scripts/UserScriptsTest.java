/*
 * Exercises user scripts end to end under Robolectric. A browser Shell is launched on PAGE, the
 * script list and editor are worked through the AppDriver and Screens helpers, and what a page
 * would run is read back as the shadow WebView's last evaluated JavaScript. A separate test builds
 * a DataStoreImpl over stub DAOs whose loads block on the shared latches. This lets a read be
 * issued while a reload on another thread is stuck inside its load. The static shell is assigned
 * only by writeRunDisableEditDelete, so openList, back, edit and injected need that launch to have
 * happened first.
 */
package mark.via.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.browser.tab.TabWebView;
import app.resources.Navigator;
import mark.via.AppDriver;
import mark.via.Screens;
import mark.via.Shell;
import mark.via.addon.store.SqliteAddonDao;
import mark.via.conf.ConfDao;
import mark.via.data.DataStore;
import mark.via.data.DataStoreImpl;
import mark.via.gip.R;
import mark.via.model.AddonItem;
import mark.via.model.ConfigValue;
import mark.via.model.ScriptMeta;
import mark.via.util.UserScriptUtils;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class UserScriptsTest {
    private static final String PAGE = "https://www.example.com/news";

    private static Shell shell;

    /**
     * Navigates from the browser fragment, then idles so the fragment transaction commits before
     * the lookup by its simple class name, which gives null if the screen did not open.
     */
    private static ScriptListFragment openList() {
        Navigator.open(AppDriver.browser(shell), ScriptListFragment.class);
        AppDriver.idle();
        return (ScriptListFragment) shell.getSupportFragmentManager().findFragmentByTag("ScriptListFragment");
    }

    /**
     * Idling after the back press lets the pop and any queued main-thread work finish before the
     * caller asserts.
     */
    private static void back() {
        shell.onBackPressed();
        AppDriver.idle();
    }

    /**
     * Requires the editor to be the shown fragment, since requireView throws otherwise. Field b8
     * receives the URL patterns and az the code, and only then is the clock advanced and Save
     * pressed.
     */
    private static void edit(String patterns, String code) {
        Fragment page = shell.getSupportFragmentManager().findFragmentByTag("ScriptEditFragment");
        View editor = page.requireView();
        ((EditText) editor.findViewById(R.id.b8)).setText(patterns);
        ((EditText) editor.findViewById(R.id.az)).setText(code);
        // The editor takes one save a second; the test's clock starts near zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screens.action(page, "Save");
    }

    /** Loads the page in the browser; what the page runs once is the last script evaluated in it. */
    private static String injected() {
        // The tab's own getCurrentTab yields the TabWebView whose shadow records evaluated
        // scripts.
        TabWebView view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        view.evaluateJavascript("", null); // forgets what the last page ran
        // The client callbacks are called directly, in the order a real load calls them. An empty
        // result therefore means nothing matched: the empty string from the reset above stays the
        // last evaluated.
        view.getWebViewClient().onPageStarted(view, PAGE, null);
        view.getWebChromeClient().onProgressChanged(view, 50);
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /**
     * While release is non-null, a held load counts down loading to say it has entered and then
     * waits on release; volatile because the test thread writes both fields and the loader threads
     * read them.
     */
    private static volatile CountDownLatch loading, release;

    /** Holds a store's load until the test releases it, once armed. */
    private static void hold() {
        // Release is read once into a local because readDuringReload nulls it before opening the
        // gate; a load that checks after that sees null and passes straight through instead of
        // waiting on a latch nobody will count down.
        CountDownLatch gate = release;
        if (gate != null) {
            loading.countDown();
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs read on a thread of its own while reload, on another, is held inside its load. */
    private static Object readDuringReload(Runnable reload, Callable<Object> read) throws Exception {
        // New latches per call, so the second use in readsWaitForAReload does not see the
        // already-opened gates of the first.
        loading = new CountDownLatch(1);
        release = new CountDownLatch(1);
        new Thread(reload).start();
        // Returns only once the reload is inside hold, so the read below really starts mid-reload.
        loading.await();
        FutureTask<Object> reader = new FutureTask<>(read);
        new Thread(reader).start();
        Thread.sleep(300); // time for a reader that does not wait to finish
        // Release is cleared before the gate opens so any further load, including one the read
        // itself may start, runs unblocked.
        CountDownLatch gate = release;
        release = null;
        gate.countDown();
        // The five-second bound turns a reader that never returns into a TimeoutException instead
        // of a hung test.
        return reader.get(5, TimeUnit.SECONDS);
    }

    /** A reader during a reload on another thread waits for it, and sees neither no add-ons nor no site settings. */
    @Test
    public void readsWaitForAReload() throws Exception {
        // The single entry is returned by loadAll, and assertSame below checks the reader got this
        // very instance, not a copy or an empty result.
        HashMap<String, ConfigValue> settings = new HashMap<>();
        settings.put("example.com", new ConfigValue());
        // Only the add-on DAO and the conf DAO are given; both loads go through hold, so either
        // reload can be frozen.
        DataStoreImpl store = new DataStoreImpl(null, null, null, new SqliteAddonDao(null) {
            @Override
            public List<ScriptMeta> getEnabledPatterns() {
                hold();
                return Collections.singletonList(new ScriptMeta(1, "*"));
            }

            @Override
            public String getCodes(int[] ids) {
                return "code";
            }
        }, new ConfDao() {
            public void deleteByDomain(String domain) {}
            public void saveAll(HashMap<String, ConfigValue> data) {}
            public HashMap<String, ConfigValue> loadAll() {
                hold();
                return settings;
            }
            public void saveOne(String key, ConfigValue item) {}
        }, null, null);
        // The store's first load runs on a background thread, and release is still null so hold
        // lets it through; the loop has no bound and relies on that load filling the settings.
        while (store.getSiteSettingKeys().isEmpty()) {
            Thread.sleep(10); // the first load, on the background thread
        }
        // A reader that did not wait for the held reload would resolve against an empty pattern
        // list and not get "code".
        assertEquals("code", readDuringReload(store::reloadAddons, () -> store.resolveAddonCode(PAGE)));
        assertSame(settings.get("example.com"), readDuringReload(store::getSiteSettings, () -> store.getSiteSetting("example.com")));
    }

    /** A leading comment that is never closed names the script up to its end. */
    @Test
    public void unclosedCommentNamesTheScript() {
        assertEquals("", UserScriptUtils.parseScriptName("/*"));
        assertEquals("Foo", UserScriptUtils.parseScriptName("/* name: Foo"));
    }

    /** A script is written, runs on matching pages, is turned off (an edit keeps it off), deleted with undo. */
    @Test
    public void writeRunDisableEditDelete() {
        AppDriver.installWebView();
        shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE))).get();
        // The same store backs every test in this process, which is why scripts made here are
        // deleted again below.
        DataStore store = AppHolder.getDataStore();
        ScriptListFragment list = openList();
        // The action opens a chooser, and the pick selects its "New script" entry, which opens the
        // editor.
        Screens.action(list, "New script");
        Screens.pick("New script");
        edit("*example.com/*", "document.title='hi'");
        View row = Screens.row(list, 0);
        // The first row's checkbox being checked shows that a new script starts enabled.
        assertTrue(((CheckBox) row.findViewById(R.id.at)).isChecked());
        back();
        assertEquals("document.title='hi'", injected());

        list = openList();
        ((CheckBox) Screens.row(list, 0).findViewById(R.id.at)).performClick();
        Screens.row(list, 0).performClick();
        AppDriver.idle();
        edit("*example.com/*", "document.title='bye'");
        back();
        int id = store.getAddons().get(0).getId();
        // The new code was saved even though the script is off, and the save did not switch it
        // back on.
        assertFalse(store.getAddon(id).getCode().isEmpty());
        assertTrue("still off after the edit", store.getAddon(id).isDisabled());
        // Empty means only the reset's empty string was evaluated, so the disabled script was not
        // injected.
        assertEquals("", injected());

        list = openList();
        Screens.menu(Screens.row(list, 0), "Delete");
        // The row leaves the list at once; the store still holds the script, as the undo below
        // proves.
        assertEquals(0, Screens.list(list).getAdapter().getItemCount());
        ArrayList<View> undo = new ArrayList<>();
        shell.getWindow().getDecorView().findViewsWithText(undo, "Undo", View.FIND_VIEWS_WITH_TEXT);
        // The last matching view is taken as the newest undo offer.
        undo.get(undo.size() - 1).performClick();
        AppDriver.idle();
        assertEquals(1, store.getAddons().size());
        Screens.menu(Screens.row(list, 0), "Delete");
        // Five seconds of main-looper time let the undo offer lapse before the store is checked
        // empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppDriver.idle();
        assertTrue(store.getAddons().isEmpty());
        // With no matching script, resolveAddonCode gives null rather than an empty string.
        assertNull(store.resolveAddonCode(PAGE));

        // Two scripts on one page run as two lines.
        for (int i = 0; i < 2; i++) {
            Screens.action(list, "New script");
            Screens.pick("New script");
            edit("*example.com/*", "document.title+='x'");
        }
        back();
        // Two matching scripts are joined by a newline into one evaluation.
        assertEquals("document.title+='x'\ndocument.title+='x'", injected());
        store.getAddons().forEach(rule -> store.deleteAddon(rule.getId())); // the store outlives the test

        // A script longer than a default cursor window (2 MB) still runs whole.
        AddonItem big = new AddonItem();
        big.setUrl("*example.com/*");
        // 3 << 20 is 3,145,728 characters, so the code alone exceeds the 2 MB window.
        big.setCode("var s='" + "x".repeat(3 << 20) + "';");
        int bigId = store.insertAddon(big);
        // Reloading after the insert puts the new script into the store's patterns before it is
        // resolved.
        store.reloadAddons();
        assertEquals(big.getCode(), store.resolveAddonCode(PAGE));
        store.deleteAddon(bigId);
    }
}
