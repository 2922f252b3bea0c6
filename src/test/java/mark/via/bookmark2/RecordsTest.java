/*
 * Drives the records screen end to end through the main menu: a CacheTabsFragment whose ViewPager2
 * holds bookmarks, history and saved-pages tabs at positions 0, 1 and 2. open launches the app and
 * empties both tables and their BundleCache entries. layout sizes the window at 480 by 800 so
 * lists create rows, and list finds the current tab's RecyclerView inside the pager. menu, row,
 * pickItem and until wrap taps and idling. The io scheduler runs inline as in RecordRulesTest,
 * which also uses these helpers.
 */
package mark.via.bookmark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.bundle.BundleCache;
import app.recycler.ItemViews;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.browser.BrowserFragment;
import mark.via.data.DataStore;
import mark.via.database.ViaDatabaseHelper;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.pdf.PdfTest;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /** Loads run at once instead of on the io threads, so each step sees their result. */
    @Before
    public void runIoInline() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetIo() {
        RxJavaPlugins.reset();
    }

    /** Starts the app on the URL with no bookmarks or history (the database handle outlives a test). */
    static Shell open(String url) {
        AppDriver.installWebView();
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        SQLiteDatabase db = new ViaDatabaseHelper(shell).getDatabase();
        db.delete("bookmarks", null, null);
        db.delete("history", null, null);
        // The cached bundles go along with the table rows, so each screen reads the emptied
        // tables.
        BundleCache.getInstance().remove("BOOKMARK_CACHE");
        BundleCache.getInstance().remove("HISTORY_CACHE");
        return shell;
    }

    /** Lays the window out so the lists have rows. */
    static void layout(Shell shell) {
        View decor = shell.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** The list of the records tab on show, laid out. */
    static RecyclerView list(Shell shell) {
        layout(shell);
        ViewPager2 pager = pager(shell);
        // The pager's first child is its internal RecyclerView. The page view at the current item
        // is searched for the first RecyclerView inside it.
        return find(((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem()),
                RecyclerView.class);
    }

    static View row(Shell shell, int position) {
        return list(shell).findViewHolderForAdapterPosition(position).itemView;
    }

    static ViewPager2 pager(Shell shell) {
        // Null when the records screen is not showing.
        CacheTabsFragment records = (CacheTabsFragment) shell.getSupportFragmentManager().findFragmentByTag("CacheTabsFragment");
        return records == null ? null : find(records.requireView(), ViewPager2.class);
    }

    /**
     * Depth-first, returning the view itself if it matches, otherwise the first match among its
     * descendants in child order, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps main-menu rows (position 8 turns to its second page). */
    static void menu(Shell shell, int... positions) {
        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        for (int p : positions) {
            // Laid out before every tap, because tapping row 8 replaces the rows with the second
            // page's.
            layout(shell);
            RecyclerView list = shell.findViewById(R.id.de);
            list.findViewHolderForAdapterPosition(p).itemView.performClick();
        }
        AppDriver.idle();
    }

    /** Idles until work on the app's background thread has shown its result. */
    static boolean until(BooleanSupplier done) {
        // Idles at most 50 rounds and then returns the final check, so a condition that never
        // comes true fails the assertion instead of looping forever.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            AppDriver.idle();
        }
        return done.getAsBoolean();
    }

    static void pickItem(int index) {
        // Clicks an entry of the latest dialog's item list, then idles so its action runs.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        AppDriver.idle();
    }

    /** The menu's bookmarks item opens the records screen; picked URLs open by where. */
    @Test
    public void menuOpensRecordsAndPickedUrlsOpen() {
        Shell shell = open("https://example.com/a");
        DataStore store = AppHolder.getDataStore();
        store.insertBookmark(new HistoryItem("https://example.com/b", "B", ""));
        store.insertBookmark(new HistoryItem("https://example.com/c", "C", ""));
        BrowserFragment browser = AppDriver.browser(shell);
        menu(shell, 1);
        // Menu row 1 opens the records screen on tab 0, the bookmarks.
        assertEquals(0, pager(shell).getCurrentItem());

        // Row 0 is B and row 1 is C. Item 0 of B's long-press list opens it in a background tab,
        // and a plain tap on C loads it in the current tab and closes the records screen.
        row(shell, 0).performLongClick();
        pickItem(0); // open in background
        assertEquals(shell.getString(R.string.il), ShadowToast.getTextOfLatestToast());
        row(shell, 1).performClick();
        AppDriver.idle();

        assertNull(shell.getSupportFragmentManager().findFragmentByTag("CacheTabsFragment"));
        assertEquals(2, browser.getTabs().size());
        assertEquals("https://example.com/c", shadowOf(browser.getCurrentTab().getCurrentTab()).getLastLoadedUrl());
        assertEquals("https://example.com/b", browser.getTabs().get(1).getUrl());
        assertFalse(browser.getTabs().get(1).isActive());
    }

    static String title(Shell shell, int position) {
        return ((TextView) row(shell, position).findViewById(R.id.f7)).getText().toString();
    }

    static int rows(Shell shell) {
        return list(shell).getAdapter().getItemCount();
    }

    /** Folders first, open a folder and back, search, delete with undo, select and delete, move. */
    @Test
    public void bookmarksTabBrowsesSearchesDeletesAndMoves() {
        Shell shell = open("https://example.com/a");
        DataStore store = AppHolder.getDataStore();
        store.insertBookmark(new HistoryItem("https://x.org/z", "Zeta", ""));
        store.insertBookmark(new HistoryItem("https://x.org/a", "alpha", ""));
        store.insertBookmark(new HistoryItem("https://x.org/i", "Inner", "F"));
        menu(shell, 1);
        // The folder F comes first, then the bookmarks in insertion order rather than by name.
        assertEquals("F Zeta alpha", title(shell, 0) + " " + title(shell, 1) + " " + title(shell, 2));

        // Tapping the folder opens it, with Inner at position 1. Back returns to the three
        // top-level rows.
        row(shell, 0).performClick();
        AppDriver.idle();
        assertEquals("Inner", title(shell, 1));
        shell.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();
        assertEquals(3, rows(shell));

        EditText search = shell.findViewById(R.id.b5);
        // The search narrows to titles containing "alp", which is only alpha.
        search.setText("alp");
        AppDriver.idle();
        assertEquals(1, rows(shell));
        search.setText("");
        AppDriver.idle();

        // Row 1 is Zeta. Item 4 deletes it from the store at once.
        row(shell, 1).performLongClick();
        pickItem(4); // delete: gone at once, back with undo
        assertNull(store.findEntry("https://x.org/z"));
        ViewGroup content = shell.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1).performClick();
        AppDriver.idle();
        assertNotNull(store.findEntry("https://x.org/z"));
        assertEquals(3, rows(shell));

        // et starts selection and row 1 (Zeta) is selected. fa opens the folder picker, where
        // position 1 is F because "No folder" is at 0.
        shell.findViewById(R.id.et).performClick();
        row(shell, 1).performClick();
        shell.findViewById(R.id.fa).performClick();
        AppDriver.idle();
        layout(shell);
        RecyclerView folders = find(shell.getSupportFragmentManager().findFragmentByTag("FolderPickerFragment").requireView(),
                RecyclerView.class);
        folders.findViewHolderForAdapterPosition(1).itemView.performClick(); // F
        AppDriver.idle();
        assertEquals("F", store.findEntry("https://x.org/z").getFolder());

        // With Zeta moved into F, the top level is F and alpha, so row 1 is alpha. eq asks for
        // confirmation before deleting, leaving only the folder.
        shell.findViewById(R.id.et).performClick();
        row(shell, 1).performClick();
        shell.findViewById(R.id.eq).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertNull(store.findEntry("https://x.org/a"));
        assertEquals(1, rows(shell));
    }

    /** History in pages of 120 with day headers, search, delete (the last row too), jump. */
    @Test
    public void historyTabPagesSearchesDeletesAndJumps() {
        Shell shell = open("https://example.com/a");
        SQLiteDatabase db = new ViaDatabaseHelper(shell).getDatabase();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Dates are stored in seconds, so the midnight and now values are divided by 1000.
        long today = midnight.getTimeInMillis() / 1000;
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 130; i++) {
            // Math.max keeps all 130 rows within today even when the test runs just after
            // midnight.
            history(db, "https://h.org/" + i, "row " + i, Math.max(today, now - i));
        }
        // An hour before midnight falls yesterday. Ten days back gets a month-and-day header, and
        // 400 days back a header with a year.
        history(db, "https://h.org/y", "yest", today - 3600);
        history(db, "https://h.org/o", "old", today - 10 * 86400);
        history(db, "https://h.org/v", "very old", today - 400 * 86400);
        menu(shell, 2);
        assertEquals(1, pager(shell).getCurrentItem());
        RecyclerView list = list(shell);
        // Day headers are not adapter items, so 120 rows plus one footer. After the scroll, 133
        // means every row loaded and the footer is gone.
        assertEquals(120 + 1, list.getAdapter().getItemCount()); // and the footer: more to load

        list.scrollBy(0, 100000);
        AppDriver.idle();
        assertEquals(133, list.getAdapter().getItemCount());
        SearchHistoryFragment tab = (SearchHistoryFragment) shell.getSupportFragmentManager()
                .findFragmentByTag("CacheTabsFragment").getChildFragmentManager().findFragmentByTag("f1");
        // The header titles are read from the tab's private field; "f1" is the tag ViewPager2's
        // fragment adapter gives the page at position 1.
        List<String> headers = ReflectionHelpers.getField(tab, "headerTitles");
        assertEquals("Today", headers.get(0));
        assertEquals("Yesterday", headers.get(1));
        assertEquals(new SimpleDateFormat("MMM d", Locale.getDefault()).format(new Date((today - 10 * 86400) * 1000)), headers.get(2));
        assertTrue(headers.get(3).matches(".*\\d{4}"));

        list.scrollToPosition(0);
        row(shell, 0).performLongClick();
        pickItem(2); // delete
        // Deleting runs in the background, so the test idles until the table count falls from 133
        // to 132.
        assertTrue(until(() -> count(db) == 132));

        EditText search = shell.findViewById(R.id.b5);
        search.setText("very");
        AppDriver.idle();
        // One match for "very", with no header or footer counted.
        assertEquals(1, list.getAdapter().getItemCount());
        row(shell, 0).performLongClick();
        pickItem(2);
        assertTrue(until(() -> count(db) == 131));
        search.setText("");
        AppDriver.idle();

        // eo opens the jump choices, and item 0, all, shows every remaining row: 131.
        shell.findViewById(R.id.eo).performClick();
        AppDriver.idle();
        pickItem(0); // all
        assertEquals(131, list.getAdapter().getItemCount());
    }

    static void history(SQLiteDatabase db, String url, String title, long date) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        values.put("date", date);
        db.insert("history", null, values);
    }

    static int count(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM history", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The host writes no archives: this one writes a small file where the page is saved. */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        @Implementation
        protected void saveWebArchive(String filename) {
            try (FileOutputStream out = new FileOutputStream(filename)) {
                out.write("MIME-Version: 1.0".getBytes());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Save the page from the menu, list it, open .mht in the tab and .pdf in the viewer, export, delete with undo. */
    @Test
    @Config(shadows = {ArchivingWebView.class, PdfTest.PdfEngine.class})
    public void savedPagesSaveListOpenExportDelete() throws IOException {
        Shell shell = open("https://example.com/page");
        BrowserFragment browser = AppDriver.browser(shell);
        // 8 turns the menu to its second page, where 7 saves the page.
        menu(shell, 8, 7); // second page, save page
        assertEquals(shell.getString(R.string.records_page_saved), ShadowToast.getTextOfLatestToast());
        File dir = new File(shell.getFilesDir(), "offline");
        File mht = new File(dir, "https example.com page.mht"); // named after the title (here the URL)
        assertTrue(mht.exists());
        File pdf = new File(dir, "doc.pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write("%PDF-1.4".getBytes());
        }
        // The PDF is made a minute older, so the newest-first list shows the .mht at row 0 and the
        // PDF at row 1.
        pdf.setLastModified(mht.lastModified() - 60000);

        menu(shell, 8, 2); // second page, saved pages
        assertEquals(2, pager(shell).getCurrentItem());
        assertEquals("https example.com page", ((TextView) row(shell, 0).findViewById(ItemViews.titleId)).getText().toString());
        // Tapping the PDF opens PdfFragment with its file URI as "pdfPath". Popping the back stack
        // returns to the list.
        row(shell, 1).performClick();
        AppDriver.idle();
        Fragment viewer = shell.getSupportFragmentManager().findFragmentByTag("PdfFragment");
        assertEquals(Uri.fromFile(pdf).toString(), viewer.requireArguments().getString("pdfPath"));
        shell.getSupportFragmentManager().popBackStackImmediate();

        shadowOf(shell.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(shell, 1).performLongClick();
        // Item 2 exports through the document picker, and the copy's length must match the
        // original.
        pickItem(2); // export
        File copy = new File(shell.getCacheDir(), "copy.pdf");
        Intent picker = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        AppDriver.idle();
        assertEquals(shell.getString(R.string.f7), ShadowToast.getTextOfLatestToast());
        assertEquals(pdf.length(), copy.length());

        row(shell, 1).performLongClick();
        // Item 3 deletes from the list, but the file stays until the undo bar has gone. Idling
        // five seconds lets it time out, and the background removal then runs.
        pickItem(3); // delete: the file goes when the undo bar does
        assertTrue(pdf.exists());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(until(() -> !pdf.exists()));

        // Tapping the .mht loads its file URI in the current tab and closes the records screen.
        row(shell, 0).performClick();
        AppDriver.idle();
        assertNull(shell.getSupportFragmentManager().findFragmentByTag("CacheTabsFragment"));
        assertEquals(Uri.fromFile(mht).toString(), shadowOf(browser.getCurrentTab().getCurrentTab()).getLastLoadedUrl());
    }
}
