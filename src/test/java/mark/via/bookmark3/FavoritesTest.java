/*
 * Robolectric tests that drive the browser shell through the home-favourites flow. A held menu
 * item opens the favourites fragment, the editor child is filled in and saved, and the data store,
 * the grid adapter and the generated home page must then agree. Helpers find the favourites
 * fragment and its editor by fragment tag and look a URL up in the app-wide data store. One test
 * drops the favorites table to force a save failure and then recreates it. The icon test writes a
 * small PNG into the icon directory and deletes it again at the end.
 */
package mark.via.bookmark3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.recycler.BaseViewHolder;

import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.actions.FavoriteActions;
import mark.via.bookmark.BookmarkDialogsTest;
import mark.via.core.storage.tab.FavoritesDao;
import mark.via.data.DataStore;
import mark.via.database.ViaDatabaseHelper;
import mark.via.gip.R;
import mark.via.home.model.FavoriteInfo;
import mark.via.model.HistoryItem;
import mark.via.util.IconUtils;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /** The favourite stored for the URL (the store outlives a test, so others may be there too). */
    private static HistoryItem favorite(String url) {
        // Streams every stored entry and returns the first whose URL equals the argument, or null
        // when none match; calling equals on the argument keeps an entry with a null URL from
        // throwing.
        return AppHolder.getDataStore().listAllEntries().stream().filter(f -> url.equals(f.getUrl())).findFirst().orElse(null);
    }

    private static Fragment editor(Fragment favorites) {
        // Returns null once the editor child fragment has been removed, which is how the tests
        // tell that the editor has closed.
        return favorites.getChildFragmentManager().findFragmentByTag("BookmarkEditFragment");
    }

    private static Fragment openFavorites(Shell shell) {
        BookmarkDialogsTest.menuItem(shell, true, 1).performLongClick(); // 12 held: home favourites
        AppDriver.idle();
        // The idle above lets the fragment transaction commit first; without it the tag lookup can
        // return null.
        return AppDriver.browser(shell).getChildFragmentManager().findFragmentByTag("FavoritesFragment");
    }

    /** Menu 12 held opens the favourites with the editor on the page; saved, it is listed and the home page shows it. */
    @Test
    public void menuAddsPageToHomeFavourites() throws Exception {
        String url = "https://example.com/h";
        Shell shell = BookmarkDialogsTest.open(url);
        Fragment favorites = openFavorites(shell);
        // The editor is prefilled, so b8 must already hold the URL the shell was opened with.
        assertEquals(url, ((EditText) shell.findViewById(R.id.b8)).getText().toString());
        ((EditText) shell.findViewById(R.id.b6)).setText("Fav H");
        shell.findViewById(R.id.es).performClick();
        // The save can take several looper turns, so this polls up to 20 idles and stops as soon
        // as the editor is gone; the assert below fails if it never closes.
        for (int i = 0; i < 20 && editor(favorites) != null; i++) {
            AppDriver.idle();
        }

        assertNull(editor(favorites));
        assertEquals("Fav H", favorite(url).getTitle());
        // The grid is the favourites view's first child, and its item count must equal every
        // stored entry, including those left by other tests.
        RecyclerView grid = (RecyclerView) ((android.view.ViewGroup) favorites.requireView()).getChildAt(0);
        assertEquals(AppHolder.getDataStore().listAllEntries().size(), grid.getAdapter().getItemCount());

        shell.findViewById(R.id.browser_home).performClick();
        AppDriver.idle();
        String home = AppDriver.browser(shell).getCurrentTab().getUrl();
        // The home tab's URL is a file URI, so its path is read from disk as UTF-8 to check that
        // the generated HTML carries the saved title.
        String html = new String(Files.readAllBytes(new File(Uri.parse(home).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("title=\"Fav H\""));
    }

    /** From the bookmarks: a bookmark's URL becomes a favourite, an unknown URL nothing. The editor keeps a failed save open with a toast, and "done" unchanged closes it. */
    @Test
    public void favouriteActionsAndEditorSaveFailure() {
        Shell shell = BookmarkDialogsTest.open("https://example.com/x");
        DataStore store = AppHolder.getDataStore();
        store.insertBookmark(new HistoryItem("https://example.com/b", "B", ""));
        // Baseline count, so the next call can be checked by size alone.
        int count = store.listAllEntries().size();
        // This URL was never stored as a bookmark, so nothing may be added and the count must stay
        // at the baseline.
        FavoriteActions.addToFavorites(shell, "https://example.com/unknown");
        assertEquals(count, store.listAllEntries().size());
        FavoriteActions.addToFavorites(shell, "https://example.com/b");
        assertEquals("B", favorite("https://example.com/b").getTitle());
        assertEquals("Added to the home page", ShadowToast.getTextOfLatestToast());

        // Dropping the table through this handle makes the next favourite save fail, which the
        // editor must report with a toast while staying open.
        SQLiteDatabase db = new ViaDatabaseHelper(shell).getDatabase(); // the app's shared handle
        db.execSQL("DROP TABLE favorites");
        Fragment favorites = openFavorites(shell);
        shell.findViewById(R.id.es).performClick();
        AppDriver.idle();
        assertEquals("Could not save the favourite", ShadowToast.getTextOfLatestToast());
        assertNotNull(editor(favorites));
        // A click on c0 after the failure must still remove the editor.
        shell.findViewById(R.id.c0).performClick();
        AppDriver.idle();
        assertNull(editor(favorites));
        // Recreates the table so that any later test sharing this database finds the schema again.
        FavoritesDao.createTable(db);

    }

    /** The editor's site-icon button drops the stored icon; with no favourite, save does nothing; a recycled grid cell loses the last icon. */
    @Test
    public void storedIconIsDroppedAndEditorWithoutFavouriteSavesNothing() throws Exception {
        Shell shell = BookmarkDialogsTest.open("https://icon.example/p");
        // The icon file is named after the host of the page opened above.
        File icon = new File(IconUtils.getIconDir(shell), "icon.example.png");
        writeIcon(icon);
        Fragment favorites = openFavorites(shell);
        View clear = editor(favorites).requireView().findViewById(R.id.c3);
        // The clear view shows only after the icon has been picked up, so this polls up to 20
        // idles, the same way the save polling above does.
        for (int i = 0; i < 20 && clear.getVisibility() != View.VISIBLE; i++) {
            AppDriver.idle();
        }
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        AppDriver.idle();
        // Clicking the clear view must delete the file from disk and hide the view itself.
        assertFalse(icon.exists());
        assertEquals(View.GONE, clear.getVisibility());

        // With the view model's iconLiveData cleared, the click on es below must leave the editor
        // open.
        new ViewModelProvider(favorites).get(FavoriteViewModel.class).iconLiveData.setValue(null);
        shell.findViewById(R.id.es).performClick();
        AppDriver.idle();
        assertNotNull(editor(favorites));

        writeIcon(icon);
        FavoriteInfo info = new FavoriteInfo(0);
        info.setColorHidden(true); // letters without tiles
        // The adapter is built directly with two items: the first item's host has an icon file and
        // the second's does not. Both items are bound into one holder to mimic a recycled cell.
        IconAdapter adapter = new IconAdapter(new ArrayList<>(List.of(new HistoryItem("https://icon.example/", "I"),
                new HistoryItem("https://none.example/", "N"))), IconUtils.getIconDir(shell), info, shell.getResources());
        BaseViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(shell), 0);
        adapter.onBindViewHolder(holder, 0);
        // With tiles hidden, only the icon gives the cell a background, so the rebind to the item
        // with no icon must clear it rather than keep the previous one.
        assertNotNull(holder.findView(R.id.ev).getBackground());
        adapter.onBindViewHolder(holder, 1);
        assertNull(holder.findView(R.id.ev).getBackground());
        // Removes the icon so later tests start without it.
        icon.delete();
    }

    private static void writeIcon(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8×8 blank ARGB bitmap compressed as PNG at quality 100 is enough for a decodable
            // icon file. Try-with-resources closes the stream even if compression throws.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
