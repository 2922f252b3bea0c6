/*
 * Drives the bookmark dialog, the full bookmark editor and the two folder pages through the
 * running app, then checks what each writes to DataStore or posts as a FragmentManager result.
 * open launches Shell on a URL, menuItem opens the main menu and returns a laid-out row, and
 * findText searches a view tree for a TextView with the given text. Each click is followed by
 * AppDriver.idle so posted work and fragment transactions finish before the next assertion. Within
 * one test the store keeps every write, so later steps depend on what earlier steps saved.
 * ShortcutTest reuses open and menuItem.
 */
package mark.via.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.resources.Navigator;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.bookmarks.UrlBundles;
import mark.via.bookmarks.UrlItem;
import mark.via.browser.BrowserFragment;
import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.viewmodel.AppHolder;

@RunWith(RobolectricTestRunner.class)
public class BookmarkDialogsTest {

    /**
     * Launches Shell with an ACTION_VIEW intent for the URL, which the first test shows becomes
     * the current page's address. AppDriver.installWebView runs before every launch.
     */
    public static Shell open(String url) {
        AppDriver.installWebView();
        return AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).get();
    }

    /** The menu's item on its page (0-9); the second page is turned to first when asked. */
    public static View menuItem(Shell shell, boolean secondPage, int index) {
        // Idling after the tap lets the menu's list attach before row measures it.
        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        if (secondPage) {
            // Row 8 of the first page turns to the second page, and index then counts on that
            // page, so ShortcutTest's (true, 1) reaches the item it calls 12.
            row(shell.findViewById(R.id.de), 8).performClick();
        }
        return row(shell.findViewById(R.id.de), index);
    }

    /**
     * The list is measured 480 wide and at most 1600 tall, then laid out, because only positions
     * laid out within that height have a view holder to return.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Depth-first in child order, so the first matching view wins; returns null when nothing
     * matches. contentEquals compares against the CharSequence itself, so styled text still
     * matches.
     */
    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Menu 7 adds the page through the dialog, into a folder typed on its folder page and onto the home page; 7 then removes it. */
    @Test
    public void menuAddsBookmarkThroughDialogThenRemovesIt() {
        String url = "https://example.com/a";
        Shell shell = open(url);
        DataStore store = AppHolder.getDataStore();
        // Index 6 is the seventh row, the item the test's description calls menu 7.
        menuItem(shell, false, 6).performClick();
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Add bookmark", ((TextView) dialog.findViewById(R.id.fk)).getText().toString());
        // The URL field opens already filled with the page's address.
        assertEquals(url, ((EditText) dialog.findViewById(R.id.b8)).getText().toString());
        ((EditText) dialog.findViewById(R.id.b6)).setText("Page A");

        // f0 opens the dialog's folder page. Typing into b3 and clicking fc puts "Work" in the
        // list, and tapping it returns with f0 showing the chosen folder.
        dialog.findViewById(R.id.f0).performClick();
        AppDriver.idle();
        ((EditText) dialog.findViewById(R.id.b3)).setText("Work");
        dialog.findViewById(R.id.fc).performClick();
        AppDriver.idle();
        findText(dialog.findViewById(android.R.id.list), "Work").performClick();
        AppDriver.idle();
        assertEquals("Work", ((TextView) dialog.findViewById(R.id.f0)).getText().toString());
        // ap is clicked before es, and es saves and closes the dialog, so the entry then also
        // shows up in listAllEntries.
        dialog.findViewById(R.id.ap).performClick();
        dialog.findViewById(R.id.es).performClick();
        AppDriver.idle();

        assertFalse(dialog.isShowing());
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        HistoryItem saved = store.findEntry(url);
        assertEquals("Page A", saved.getTitle());
        assertEquals("Work", saved.getFolder());
        assertTrue(store.listAllEntries().stream().anyMatch(favorite -> url.equals(favorite.getUrl())));

        // The same row now reads "Remove bookmark" because the page is stored. Clicking it deletes
        // the entry, and the toast names the saved title.
        View remove = menuItem(shell, false, 6);
        assertNotNull(findText(remove, "Remove bookmark"));
        remove.performClick();
        AppDriver.idle();
        assertNull(store.findEntry(url));
        assertEquals("Deleted Page A", ShadowToast.getTextOfLatestToast());

        // The folder as a home page favourite links to it: the bookmark picked there loads in the tab.
        store.insertBookmark(new HistoryItem("https://example.com/w", "W", "Work"));
        // The browser's current tab, then that tab's current WebView.
        WebView view = AppDriver.browser(shell).getCurrentTab().getCurrentTab();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "folder://Work");
        AppDriver.idle();
        findText(ShadowDialog.getLatestDialog().findViewById(android.R.id.list), "W").performClick();
        AppDriver.idle();
        assertEquals("https://example.com/w", AppDriver.browser(shell).getCurrentTab().getUrl());
    }

    /** The full editor, opened as the bookmarks list opens it: edits title and folder, saves, reports and closes; an unknown id in the dialog makes a new bookmark. */
    @Test
    public void fullEditorSavesAndDialogTreatsUnknownIdAsNew() {
        Shell shell = open("https://example.com/e");
        BrowserFragment browser = AppDriver.browser(shell);
        DataStore store = AppHolder.getDataStore();
        store.insertBookmark(new HistoryItem("https://example.com/w", "W", "Work"));
        // insertBookmark returns the new row's id, which the editor is opened with.
        int id = store.insertBookmark(new HistoryItem("https://example.com/e", "E", ""));
        Bundle[] result = new Bundle[1];
        FragmentManager fm = browser.getParentFragmentManager();
        // A one-element array holds the result because a lambda can only capture effectively final
        // locals.
        fm.setFragmentResultListener("bookmarkUIResult", browser, (key, bundle) -> result[0] = bundle);
        // The 3 is carried through the editor unchanged and comes back as "position" in the
        // result.
        Navigator.open(browser, BookmarkEditFragment2.class, BookmarkEditFragment2.createArguments(id, 3));
        AppDriver.idle();

        assertEquals("E", ((EditText) shell.findViewById(R.id.b6)).getText().toString());
        ((EditText) shell.findViewById(R.id.b6)).setText("Edited");
        shell.findViewById(R.id.f0).performClick();
        AppDriver.idle();
        // dc holds the editor's folder list. Picking "Work" there sets the folder without a
        // separate folder page.
        findText(shell.findViewById(R.id.dc), "Work").performClick();
        findText(shell.getWindow().getDecorView(), "Done").performClick(); // the title bar's save action
        AppDriver.idle();

        HistoryItem saved = store.getBookmarkById(id);
        assertEquals("Edited", saved.getTitle());
        assertEquals("Work", saved.getFolder());
        assertEquals(id, result[0].getInt("id"));
        assertEquals(3, result[0].getInt("position"));
        // Saving both posts the result and pops the editor, so its tag is gone.
        assertNull(fm.findFragmentByTag("BookmarkEditFragment2"));

        // Id 9999 matches no row, so the dialog opens titled for adding. Saving stores a new
        // bookmark under the typed URL.
        BookmarkDialogFragment.newInstanceById(9999, 0).show(fm, "d");
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Add bookmark", ((TextView) dialog.findViewById(R.id.fk)).getText().toString());
        ((EditText) dialog.findViewById(R.id.b6)).setText("New");
        ((EditText) dialog.findViewById(R.id.b8)).setText("https://example.com/new");
        dialog.findViewById(R.id.es).performClick();
        AppDriver.idle();
        assertFalse(dialog.isShowing());
        assertEquals("New", store.findEntry("https://example.com/new").getTitle());
    }

    /** The folder picker posts the tapped folder and closes; the folder dialog walks into a folder and posts the tapped bookmark as a URL for this tab (a list without places reads as background). */
    @Test
    public void folderPagesPostTheirPicks() {
        Shell shell = open("https://example.com/f");
        BrowserFragment browser = AppDriver.browser(shell);
        AppHolder.getDataStore().insertBookmark(new HistoryItem("https://example.com/w", "W", "Work"));
        FragmentManager fm = browser.getParentFragmentManager();
        // One slot for each result key: "folderResult" from the picker and "result" from the
        // folder dialog.
        Bundle[] picked = new Bundle[2];
        fm.setFragmentResultListener("folderResult", browser, (key, bundle) -> picked[0] = bundle);
        // An empty current folder lists "No folder" alongside the stored folders. Tapping one
        // posts it under "folder" and closes the picker.
        Navigator.open(browser, FolderPickerFragment.class, FolderPickerFragment.newArguments(""));
        AppDriver.idle();
        assertNotNull(findText(shell.getWindow().getDecorView(), "No folder"));
        findText(shell.getWindow().getDecorView(), "Work").performClick();
        AppDriver.idle();
        assertEquals("Work", picked[0].getString("folder"));
        assertNull(fm.findFragmentByTag("FolderPickerFragment"));

        fm.setFragmentResultListener("result", browser, (key, bundle) -> picked[1] = bundle);
        // Starting at the top level, tapping "Work" walks into it, and fk then shows the folder's
        // name. Tapping the bookmark "W" closes the dialog and posts its URL.
        FolderDialogFragment.newInstance("").show(fm, "folders");
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        findText(dialog.findViewById(android.R.id.list), "Work").performClick();
        AppDriver.idle();
        assertEquals("Work", ((TextView) dialog.findViewById(R.id.fk)).getText().toString());
        findText(dialog.findViewById(android.R.id.list), "W").performClick();
        AppDriver.idle();
        assertFalse(dialog.isShowing());
        List<UrlItem> urls = UrlBundles.fromBundle(picked[1]);
        assertEquals(1, urls.size());
        assertEquals("https://example.com/w", urls.get(0).getUrl());
        // Where 0 is the value the test's description gives for opening in this tab.
        assertEquals(0, urls.get(0).getWhere());
        // With no "wheres" array, fromBundle gives every URL where 2.
        picked[1].remove("wheres"); // without places, each URL opens in the background
        assertEquals(2, UrlBundles.fromBundle(picked[1]).get(0).getWhere());
    }
}
