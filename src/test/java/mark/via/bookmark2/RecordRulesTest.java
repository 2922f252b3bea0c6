/*
 * Tests the data rules behind the records screen: FileSorter and FileItemComparator ordering,
 * RecordViewModel drag reordering and history paging, HTML export and import, and UrlBundles
 * packing. The @Before hook routes RxJava's io scheduler to trampoline so RecordViewModel's loads
 * run on the calling thread, and @After resets the plugins so the scheduler change does not reach
 * other tests. clear empties the bookmarks and history tables directly, since stored rows stay in
 * the database from one test to the next.
 */
package mark.via.bookmark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.bookmarks.UrlBundles;
import mark.via.bookmarks.UrlItem;
import mark.via.common.widget.FileItemComparator;
import mark.via.data.DataStore;
import mark.via.data.importer.RecordImporter;
import mark.via.database.ViaDatabaseHelper;
import mark.via.filelist.FileSorter;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

    /** Loads run at once instead of on the io threads, so each step sees their result. */
    @Before
    public void runIoInline() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetIo() {
        RxJavaPlugins.reset();
    }

    /**
     * A bookmark with no folder and an explicit stored order, which FileSorter's order modes
     * compare.
     */
    private static HistoryItem item(String url, String title, int order) {
        return new HistoryItem(url, title, "", order);
    }

    /**
     * Joins titles with commas and no leading comma, for example "A,B,C".
     */
    private static String titles(List<HistoryItem> items) {
        StringBuilder b = new StringBuilder();
        for (HistoryItem i : items) {
            b.append(b.length() == 0 ? "" : ",").append(i.getTitle());
        }
        return b.toString();
    }

    /** Folders first (".." before them), then by order ascending, descending, or by name only. */
    @Test
    public void sortingPutsFoldersFirst() {
        List<HistoryItem> list = new ArrayList<>(Arrays.asList(item("https://b", "b", 1),
                item("folder://Z", "Z", 0), item("https://a", "a", 2), item("folder://", "...", 0),
                item("https://c", "C", 3), item("folder://A", "A", 0)));
        Collections.sort(list, FileSorter.create(0));
        assertEquals("...,A,Z,b,a,C", titles(list));
        Collections.sort(list, FileSorter.create(1));
        assertEquals("...,A,Z,C,a,b", titles(list));
        Collections.sort(list, FileSorter.create(2));
        assertEquals("...,A,Z,a,b,C", titles(list));
        Collections.sort(list, new FileItemComparator());
        assertEquals("...,A,Z,a,b,C", titles(list));
    }

    /** Dragging in the newest-first sort moves the stored order the other way round; a position off the list moves nothing. */
    @Test
    public void dragInReversedSortStoresMirroredOrder() {
        clear();
        DataStore store = AppHolder.getDataStore();
        // Inserted in the order A, B, C, so stored order ascends the same way.
        for (String t : new String[]{"A", "B", "C"}) {
            store.insertBookmark(new HistoryItem("https://x/" + t, t, ""));
        }
        RecordViewModel model = new RecordViewModel(store, AppHolder.getConfig());
        // Mode 1 shows the newest first: C, B, A.
        model.setSortMode(1);
        model.loadByTitle("");
        AppDriver.idle();
        assertEquals("C,B,A", titles(model.allRecordsLive.getValue()));
        // Moving C from top to bottom of the reversed view moves it from last to first in stored
        // order. The unreversed list then reads C, A, B.
        model.moveItem(0, 2); // C to the bottom
        // The reorder is written in the background, so the test idles until the store shows it.
        assertTrue(RecordsTest.until(() -> "C".equals(store.listFolderEntries("").get(0).getTitle())));
        model.setSortMode(0);
        AppDriver.idle();
        assertEquals("C,A,B", titles(model.allRecordsLive.getValue()));
        assertFalse(store.reorderBookmarks("", -1, 0)); // a drag's no-position value moves nothing
    }

    /** A removed row shrinks the paging offset, so the next page skips nothing; the last row is deleted too. */
    @Test
    public void historyPagingKeepsOffsetAcrossDeletes() {
        SQLiteDatabase db = clear();
        // 125 rows with dates 1000 to 1124.
        for (int i = 0; i < 125; i++) {
            ContentValues v = new ContentValues();
            v.put("url", "https://h/" + i);
            v.put("date", 1000 + i);
            db.insert("history", null, v);
        }
        RecordViewModel model = new RecordViewModel(AppHolder.getDataStore(), AppHolder.getConfig());
        model.loadNextPage();
        AppDriver.idle();
        // The first page holds 120 rows, and loading stays true because 5 rows remain.
        assertEquals(120, model.records.getValue().size());
        assertTrue(model.loading.getValue());
        // removeHistoryAt takes the row out of the list and returns it, and its id is then deleted
        // from the store. The list drops to 119 rows and the offset to 119, so the next page reads
        // the last 5 of 124 rows, giving 124 with none skipped. An offset left at 120 would start
        // one row late and miss one.
        model.deleteHistoryAsync(model.removeHistoryAt(0).getId());
        assertTrue(RecordsTest.until(() -> AppHolder.getDataStore().listRange(0, 200).size() == 124));
        model.loadNextPage();
        AppDriver.idle();
        assertEquals(124, model.records.getValue().size());
        // The page came back short, so there is nothing more to load.
        assertEquals(false, model.loading.getValue());

        model.filterRecords("https://h/77");
        AppDriver.idle();
        // Removing the only row of a filtered list returns null, yet the row is still deleted from
        // the store (124 to 123).
        assertNull(model.removeHistoryAt(0));
        AppDriver.idle();
        assertTrue(model.records.getValue().isEmpty());
        assertTrue(RecordsTest.until(() -> AppHolder.getDataStore().listRange(0, 200).size() == 123));
    }

    /** Bookmarks exported through the document picker come back the same when imported. */
    @Test
    public void exportThenImportRoundTrip() throws Exception {
        Shell shell = RecordsTest.open("https://example.com/");
        DataStore store = AppHolder.getDataStore();
        // Ampersands, quotes and angle brackets in a title, plus an ampersand in a folder name,
        // must survive being written to HTML and read back.
        store.insertBookmark(new HistoryItem("https://x.org/?a=1&b=2", "Tom & \"Jerry\" <1>", ""));
        store.insertBookmark(new HistoryItem("https://x.org/f", "In folder", "Work & play"));
        // Menu row 1 opens the records screen on its bookmarks tab.
        RecordsTest.menu(shell, 1);
        // Granted up front so the export goes straight to the document picker that the next lines
        // answer.
        shadowOf(shell.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(shell.getCacheDir(), "bookmarks.html");

        // f_ opens an action list where item 2 exports and item 1 imports.
        shell.findViewById(R.id.f_).performClick();
        RecordsTest.pickItem(2); // export
        Intent picker = shadowOf(shell).getNextStartedActivityForResult().intent;
        // Answers the picker with a file URI in the cache directory, so the export writes there
        // and the import later reads the same file.
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.idle();
        assertEquals(shell.getString(R.string.by), ShadowToast.getTextOfLatestToast());
        List<HistoryItem> before = store.getAllEntries();
        clear();

        shell.findViewById(R.id.f_).performClick();
        RecordsTest.pickItem(1); // import
        picker = shadowOf(shell).getNextStartedActivityForResult().intent;
        shadowOf(shell).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppDriver.idle();
        // c1 is formatted with the imported count, 2.
        assertEquals(shell.getString(R.string.c1, 2), ShadowToast.getTextOfLatestToast());
        List<HistoryItem> after = store.getAllEntries();
        assertEquals(2, after.size());
        // Entries are compared index by index, so the import must keep the exported order as well
        // as the fields.
        for (int i = 0; i < 2; i++) {
            assertEquals(before.get(i).getUrl(), after.get(i).getUrl());
            assertEquals(before.get(i).getTitle(), after.get(i).getTitle());
            assertEquals(before.get(i).getFolder(), after.get(i).getFolder());
        }
    }

    /** Another browser's file: nested lists, attributes, scripts left out; nothing readable gives 0. */
    @Test
    public void importReadsNestedFoldersAndSkipsScripts() {
        clear();
        // A link's folder is the innermost H3 only: A is in Bar and S in Sub, not a joined path.
        // After Sub's list closes, B returns to Bar, and R, after Bar's list closes, has no
        // folder. The javascript: link is left out, so 4 of the 5 links are stored.
        String html = "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n"
                + "<DT><H3 ADD_DATE=\"1\" PERSONAL_TOOLBAR_FOLDER=\"true\">Bar</H3>\n<DL><p>\n"
                + "<DT><A HREF=\"https://a.org/\" ADD_DATE=\"2\" ICON=\"data:x\">A</A>\n"
                + "<DT><H3>Sub</H3>\n<DL><p>\n<DT><A HREF=\"https://s.org/\">S</A>\n</DL><p>\n"
                + "<DT><A HREF=\"javascript:alert(1)\">JS</A>\n"
                + "<DT><A HREF=\"https://b.org/\">B</A>\n</DL><p>\n"
                + "<DT><A HREF=\"https://r.org/\">R</A>\n</DL><p>\n";
        assertEquals(4, RecordImporter.importFrom(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))));
        DataStore store = AppHolder.getDataStore();
        assertEquals("Bar", store.findEntry("https://a.org/").getFolder());
        assertEquals("Sub", store.findEntry("https://s.org/").getFolder());
        assertEquals("Bar", store.findEntry("https://b.org/").getFolder());
        assertEquals("", store.findEntry("https://r.org/").getFolder());
        // Input with no bookmark entries imports nothing and returns 0 rather than failing.
        assertEquals(0, RecordImporter.importFrom(new ByteArrayInputStream("not html".getBytes())));
    }

    /** "result" keeps each URL's where; a bundle without wheres opens in the background; a URL picked twice keeps the last where. */
    @Test
    public void urlBundlesKeepWhere() {
        // The where values 0, 1 and 2 come back attached to their own URLs.
        Bundle b = UrlBundles.toBundle(Arrays.asList(new UrlItem("https://a", 0), new UrlItem("https://b", 1),
                new UrlItem("https://c", 2)));
        List<UrlItem> items = UrlBundles.fromBundle(b);
        assertEquals(3, items.size());
        assertEquals(1, items.get(1).getWhere());
        assertEquals(2, items.get(2).getWhere());
        // An empty list packs to null, and a null bundle unpacks to null.
        assertNull(UrlBundles.toBundle(new ArrayList<>()));
        assertNull(UrlBundles.fromBundle(null));

        Bundle bare = new Bundle();
        // A bundle with only "urls" drops the empty string and gives the remaining URL where 2.
        bare.putStringArray("urls", new String[]{"https://a", ""});
        items = UrlBundles.fromBundle(bare);
        assertEquals(1, items.size());
        assertEquals(2, items.get(0).getWhere());

        RecordViewModel model = new RecordViewModel(AppHolder.getDataStore(), AppHolder.getConfig());
        // Adding the same URL twice keeps one entry with the later where, 1.
        model.addAndNotify("https://a", 2);
        model.addAndNotify("https://a", 1);
        assertEquals(1, model.getEntries().size());
        assertEquals(1, model.getEntries().get(0).getWhere());
    }

    /**
     * Returns the handle so callers can insert rows straight into the emptied tables.
     */
    private static SQLiteDatabase clear() {
        SQLiteDatabase db = new ViaDatabaseHelper(AppHolder.getContext()).getDatabase();
        db.delete("bookmarks", null, null);
        db.delete("history", null, null);
        return db;
    }
}
