/*
 * Tests how address-bar input becomes a load, either a search built from the engine's URL template
 * or the URL itself, and how the engine is chosen. UI tests launch a Shell, open the input by
 * clicking the address bar, submit text with Enter key events and read the shadow WebView's last
 * loaded URL. Other tests call AppConfig, UrlUtils and FileSizeUtil directly to pin down region
 * defaults, desktop URLs, "%@" templates and host normalisation. Suggestions and the engine
 * chooser are checked through the same input screen.
 */
package mark.via.search2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import app.browser.util.UrlUtils;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.backup2.AppConfig;
import mark.via.config.CloudConfig;
import mark.via.backup2.WebFlags;
import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.util.FileSizeUtil;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * A MAIN intent launches the browser without a URL to open.
     */
    private static Shell start() {
        AppDriver.installWebView();
        return AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * Clicking the address bar shows the input, b9; the same lookup gives null once the input has
     * closed.
     */
    private static EditText openInput(Shell shell) {
        shell.findViewById(R.id.browser_address).performClick();
        AppDriver.idle();
        return shell.findViewById(R.id.b9);
    }

    /**
     * A full down/up Enter pair is sent, then the loop idles so the resulting load reaches the
     * WebView.
     */
    private static void submit(EditText input, String text) {
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppDriver.idle();
    }

    /**
     * The URL the current tab's WebView was last asked to load, as its shadow recorded it.
     */
    private static String loaded(Shell shell) {
        return shadowOf(AppDriver.browser(shell).getCurrentTab().getCurrentTab()).getLastLoadedUrl();
    }

    /** The address bar opens the input; words load as a search with the engine, a URL as typed. */
    @Test
    public void addressBarSearchesOrOpensUrl() {
        Shell shell = start();
        EditText input = openInput(shell);
        assertEquals("", input.getText().toString());
        submit(input, "hello world");
        // The words are appended to the engine's query prefix with the space encoded as %20.
        assertEquals("https://www.google.com/search?q=hello%20world", loaded(shell));
        assertNull(shell.findViewById(R.id.b9));

        // Back on a search page, the input shows its words; a URL loads as it is.
        input = openInput(shell);
        // Reopened on a search result page, the input shows the words taken back out of the search
        // URL.
        assertEquals("hello world", input.getText().toString());
        submit(input, "https://example.com/a?b=c");
        assertEquals("https://example.com/a?b=c", loaded(shell));
    }

    /** Engines: region default, mobile or desktop URL, "%@" or appended words, and the custom fallback. */
    @Test
    public void searchUrlFollowsEngineRegionAndDesktopMode() {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        // The default locale is saved and restored in finally so the region-dependent default does
        // not leak into other tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CHINA);
            // The remote config's weighted pick (loaded at start) names the engine: tags above 4800 give Baidu.
            CloudConfig.getInstance().setTag(9999);
            // Under the China locale with this tag, the region default is engine -2 with its
            // mobile URL.
            assertEquals(-2, config.getSearchEngineId());
            assertEquals("https://m.baidu.com/s?from=BAIDU_PID_2&word=", config.getSearchUrl());
        } finally {
            Locale.setDefault(locale);
        }
        // With the locale restored the id changes too, so the region default is worked out when
        // read, not fixed by the earlier call.
        assertEquals(-1, config.getSearchEngineId());

        // Engine -7 starts with its mobile URL; once the desktop flag is stored through
        // setWebFlags, getSearchUrl returns its desktop URL.
        config.setSearchEngineId(-7);
        assertEquals("https://www.yandex.ru/search/touch/?text=", config.getSearchUrl());
        WebFlags flags = config.getWebFlags();
        flags.setDesktopSite(true); // "request desktop site"
        config.setWebFlags(flags);
        assertEquals("https://yandex.ru/search/?text=", config.getSearchUrl());

        // The custom engine without a URL is the region default; with one, "%@" takes the words.
        config.setSearchEngineId(-999);
        // With no custom URL stored yet, -999 falls back to the region default.
        assertEquals("https://www.google.com/search?q=", config.getSearchUrl());
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // Writes the default preferences file (package name plus "_preferences", mode 0) with
        // commit, so the value is on disk before getSearchUrl reads it.
        ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", 0).edit()
                .putString("searchUrl", "https://s.example/find?q=%@&lang=en").commit();
        // Worked example: " a b&c/d " is trimmed, then space becomes %20, & becomes %26 and /
        // becomes %2F, and the result replaces %@ while "&lang=en" after it is kept.
        assertEquals("https://s.example/find?q=a%20b%26c%2Fd&lang=en",
                UrlUtils.fixUrlWithSearch(" a b&c/d ", config.getSearchUrl()));
        // extractQuery reverses the substitution through the same template and decodes the words
        // back.
        assertEquals("a b&c/d", FileSizeUtil.extractQuery(
                "https://s.example/find?q=a%20b%26c%2Fd&lang=en", config.getSearchUrl()));

        // Only input that is not a URL becomes a search.
        assertEquals("http://example.com/x", UrlUtils.fixUrlWithSearch("Example.com/x", config.getSearchUrl()));
        // Scheme and host are lowercased while the path keeps its case ("Q").
        assertEquals("https://example.com/Q", UrlUtils.fixUrlWithSearch("HTTPS://EXAMPLE.com/Q", config.getSearchUrl()));
    }

    /** The page's colour paints the input bar: on a light colour the input text is dark. */
    @Test
    public void inputTextContrastsWithTheBarColour() {
        Shell shell = start();
        // The current tab's accent colour is set to white before the input opens, so the input bar
        // takes that colour.
        AppDriver.browser(shell).getCurrentTab().getCurrentTab().setAccentColor(Color.WHITE);
        EditText input = openInput(shell);
        assertEquals(ContextCompat.getColor(shell, R.color.a3), input.getCurrentTextColor());
    }

    /** Only the host is lowercased and made ASCII, even when a query follows it with no path; a country code under .com/.co stays. */
    @Test
    public void hostAloneIsNormalised() {
        // No search URL is given; each input here is a URL, and the non-ASCII query text stays as
        // typed while only the host is lowercased.
        assertEquals("http://example.com?q=\u00dcber", UrlUtils.fixUrlWithSearch("HTTP://Example.com?q=\u00dcber", null));
        assertEquals("http://example.com?q=\u00dcber", UrlUtils.fixUrlWithSearch("Example.com?q=\u00dcber", null));
        // The "/" inside the query is not taken as the start of a path, so the host before "?" is
        // still what gets normalised.
        assertEquals("http://example.com?to=/a", UrlUtils.fixUrlWithSearch("Example.com?to=/a", null));
        assertEquals("http://example.com#Top", UrlUtils.fixUrlWithSearch("HTTP://Example.com#Top", null));
        // getDomainName drops the first label but keeps three labels when the second-level part is
        // com or co.
        assertEquals("example.com.cn", UrlUtils.getDomainName("www.example.com.cn"));
        assertEquals("example.co.uk", UrlUtils.getDomainName("shop.example.co.uk"));
    }

    /** Suggestions: at most 5 history then 5 bookmark matches; a pick loads its URL. */
    @Test
    public void suggestionsListHistoryThenBookmarks() {
        Shell shell = start();
        DataStore store = AppHolder.getDataStore();
        // Seven entries of each kind contain "news", two more than each cap.
        for (int i = 0; i < 7; i++) {
            store.recordVisit("https://h" + i + ".example/news", "History " + i);
            store.insertBookmark(new HistoryItem("https://b" + i + ".example/news", "Bookmark " + i));
        }
        // Its URL and title do not contain "news", so it must not be suggested.
        store.recordVisit("https://other.example/", "Other");

        EditText input = openInput(shell);
        input.setText("news");
        RecyclerView list = shell.findViewById(android.R.id.list);
        // Suggestions arrive asynchronously; up to 100 idles are allowed for the first batch.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            AppDriver.idle();
        }
        // 10 is five history matches plus five bookmark matches, each capped from seven.
        assertEquals(10, list.getAdapter().getItemCount());
        // Measuring and laying out creates the view holders that findViewHolderForAdapterPosition
        // needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder sixth = list.findViewHolderForAdapterPosition(5);
        // Position 0 is history and position 5, right after the five history rows, is the first
        // bookmark.
        assertTrue(((TextView) first.itemView.findViewById(R.id.fj)).getText().toString().startsWith("https://h"));
        assertTrue(((TextView) sixth.itemView.findViewById(R.id.fj)).getText().toString().startsWith("https://b"));

        sixth.itemView.performClick();
        AppDriver.idle();
        // The pick loads exactly the URL shown in the row's fj text.
        assertEquals(((TextView) sixth.itemView.findViewById(R.id.fj)).getText().toString(), loaded(shell));
    }

    /** The engine chooser checks the engine in use, saves a new pick, and the next search uses it. */
    @Test
    public void engineChooserSavesChoice() {
        Shell shell = start();
        EditText input = openInput(shell);
        // Button ce opens the engine chooser as an AlertDialog list.
        shell.findViewById(R.id.ce).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The checked entry is the label g2, the engine in use on a fresh start.
        assertEquals(shell.getString(R.string.g2), choices.getItemAtPosition(choices.getCheckedItemPosition()));

        int bing = 0;
        while (!shell.getString(R.string.bp).equals(choices.getItemAtPosition(bing))) bing++;
        // The click saves the pick without a separate confirm step.
        shadowOf(choices).performItemClick(bing);
        AppDriver.idle();
        assertEquals(-3, AppHolder.getConfig().getSearchEngineId());

        submit(input, "cats");
        // The saved engine's query prefix is used by the very next submit.
        assertEquals("https://www.bing.com/search?q=cats", loaded(shell));
    }
}
