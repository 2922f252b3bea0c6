package mark.via.bookmark2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.bundle.BundleCache;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.bookmark.FolderPickerFragment;
import mark.via.browser.BrowserFragment;
import mark.via.data.DataStore;
import mark.via.database.ViaDatabaseHelper;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /** Starts the app on the URL with no bookmarks or history (the database handle outlives a test). */
    static Shell open(String url) {
        AppDriver.installWebView();
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
        SQLiteDatabase db = new ViaDatabaseHelper(shell).getDatabase();
        db.delete("bookmarks", null, null);
        db.delete("history", null, null);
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

    /** A row of the records tab on show. */
    static View row(Shell shell, int position) {
        layout(shell);
        ViewPager2 pager = pager(shell);
        View page = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem());
        RecyclerView list = find(page, RecyclerView.class);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static ViewPager2 pager(Shell shell) {
        CacheTabsFragment records = (CacheTabsFragment) shell.getSupportFragmentManager().findFragmentByTag("CacheTabsFragment");
        return records == null ? null : find(records.requireView(), ViewPager2.class);
    }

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
            layout(shell);
            RecyclerView list = shell.findViewById(R.id.de);
            list.findViewHolderForAdapterPosition(p).itemView.performClick();
        }
        AppDriver.idle();
    }

    static void pickItem(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        AppDriver.idle();
    }

    /** C1: the menu's bookmarks item opens the records screen; picked URLs open by where. */
    @Test
    public void menuOpensRecordsAndPickedUrlsOpen() {
        Shell shell = open("https://example.com/a");
        DataStore store = AppHolder.getDataStore();
        store.countEntries(new HistoryItem("https://example.com/b", "B", ""));
        store.countEntries(new HistoryItem("https://example.com/c", "C", ""));
        BrowserFragment browser = AppDriver.browser(shell);
        menu(shell, 1);
        assertEquals(0, pager(shell).getCurrentItem());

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
        row(shell, 0);
        ViewPager2 pager = pager(shell);
        View page = ((RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(pager.getCurrentItem());
        return find(page, RecyclerView.class).getAdapter().getItemCount();
    }

    /** C2: folders first, open a folder and back, search, delete with undo, select and delete, move. */
    @Test
    public void bookmarksTabBrowsesSearchesDeletesAndMoves() {
        Shell shell = open("https://example.com/a");
        DataStore store = AppHolder.getDataStore();
        store.countEntries(new HistoryItem("https://x.org/z", "Zeta", ""));
        store.countEntries(new HistoryItem("https://x.org/a", "alpha", ""));
        store.countEntries(new HistoryItem("https://x.org/i", "Inner", "F"));
        menu(shell, 1);
        assertEquals("F Zeta alpha", title(shell, 0) + " " + title(shell, 1) + " " + title(shell, 2));

        row(shell, 0).performClick();
        AppDriver.idle();
        assertEquals("Inner", title(shell, 1));
        shell.getOnBackPressedDispatcher().onBackPressed();
        AppDriver.idle();
        assertEquals(3, rows(shell));

        EditText search = shell.findViewById(R.id.b5);
        search.setText("alp");
        AppDriver.idle();
        assertEquals(1, rows(shell));
        search.setText("");
        AppDriver.idle();

        row(shell, 1).performLongClick();
        pickItem(4); // delete: gone at once, back with undo
        assertNull(store.findEntry("https://x.org/z"));
        ViewGroup content = shell.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1).performClick();
        AppDriver.idle();
        assertNotNull(store.findEntry("https://x.org/z"));
        assertEquals(3, rows(shell));

        shell.findViewById(R.id.et).performClick();
        row(shell, 1).performClick();
        shell.findViewById(R.id.fa).performClick();
        AppDriver.idle();
        shell.getSupportFragmentManager().setFragmentResult("folderResult", FolderPickerFragment.newArguments("F"));
        AppDriver.idle();
        assertEquals("F", store.findEntry("https://x.org/z").getFolder());
        shell.getSupportFragmentManager().popBackStackImmediate();

        shell.findViewById(R.id.et).performClick();
        row(shell, 1).performClick();
        shell.findViewById(R.id.eq).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertNull(store.findEntry("https://x.org/a"));
        assertEquals(1, rows(shell));
    }
}
