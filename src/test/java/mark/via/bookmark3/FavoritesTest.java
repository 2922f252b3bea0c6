package mark.via.bookmark3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.actions.FavoriteActions;
import mark.via.bookmark.BookmarkDialogsTest;
import mark.via.core.storage.tab.TabDao;
import mark.via.data.DataStore;
import mark.via.database.ViaDatabaseHelper;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /** The favourite stored for the URL (the store outlives a test, so others may be there too). */
    private static HistoryItem favorite(String url) {
        return AppHolder.getDataStore().listAllEntries().stream().filter(f -> url.equals(f.getUrl())).findFirst().orElse(null);
    }

    private static Fragment editor(Fragment favorites) {
        return favorites.getChildFragmentManager().findFragmentByTag("BookmarkEditFragment");
    }

    private static Fragment openFavorites(Shell shell) {
        BookmarkDialogsTest.menuItem(shell, true, 1).performLongClick(); // 12 held: home favourites
        AppDriver.idle();
        return AppDriver.browser(shell).getChildFragmentManager().findFragmentByTag("FavoritesFragment");
    }

    /** C6: menu 12 held opens the favourites with the editor on the page; saved, it is listed and the home page shows it. */
    @Test
    public void menuAddsPageToHomeFavourites() throws Exception {
        String url = "https://example.com/h";
        Shell shell = BookmarkDialogsTest.open(url);
        Fragment favorites = openFavorites(shell);
        assertEquals(url, ((EditText) shell.findViewById(R.id.b8)).getText().toString());
        ((EditText) shell.findViewById(R.id.b6)).setText("Fav H");
        shell.findViewById(R.id.es).performClick();
        for (int i = 0; i < 20 && editor(favorites) != null; i++) {
            AppDriver.idle();
        }

        assertNull(editor(favorites));
        assertEquals("Fav H", favorite(url).getTitle());
        RecyclerView grid = (RecyclerView) ((android.view.ViewGroup) favorites.requireView()).getChildAt(0);
        assertEquals(AppHolder.getDataStore().listAllEntries().size(), grid.getAdapter().getItemCount());

        shell.findViewById(R.id.browser_home).performClick();
        AppDriver.idle();
        String home = AppDriver.browser(shell).getCurrentTab().getUrl();
        String html = new String(Files.readAllBytes(new File(Uri.parse(home).getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("title=\"Fav H\""));
    }

    /** From the bookmarks: a bookmark's URL becomes a favourite, an unknown URL nothing. The editor keeps a failed save open with a toast, and "done" unchanged closes it. */
    @Test
    public void favouriteActionsAndEditorSaveFailure() {
        Shell shell = BookmarkDialogsTest.open("https://example.com/x");
        DataStore store = AppHolder.getDataStore();
        store.countEntries(new HistoryItem("https://example.com/b", "B", ""));
        int count = store.listAllEntries().size();
        FavoriteActions.toggleFavorite(shell, "https://example.com/unknown");
        assertEquals(count, store.listAllEntries().size());
        FavoriteActions.toggleFavorite(shell, "https://example.com/b");
        assertEquals("B", favorite("https://example.com/b").getTitle());
        assertEquals("Added to the home page", ShadowToast.getTextOfLatestToast());

        SQLiteDatabase db = new ViaDatabaseHelper(shell).getDatabase(); // the app's shared handle
        db.execSQL("DROP TABLE favorites");
        Fragment favorites = openFavorites(shell);
        shell.findViewById(R.id.es).performClick();
        AppDriver.idle();
        assertEquals("Could not save the favourite", ShadowToast.getTextOfLatestToast());
        assertNotNull(editor(favorites));
        shell.findViewById(R.id.c0).performClick();
        AppDriver.idle();
        assertNull(editor(favorites));
        TabDao.createTable(db);

    }
}
