/*
 * Tests that drive SyncFragment against a SyncServer started for each test on a system-chosen
 * local port, with its files in a temporary folder and AppConfig pointed at its address. Rows are
 * found by id through CheckableItemAdapter.indexOfId, because rows come and go with the login
 * state. In use, 1 opens login, 2 logs out, 3 picks the server, 4 restores, 5 uploads and 6
 * deletes cloud data. Network work finishes asynchronously, so tests poll with UpdateTest.await,
 * either on the server's backups/<name>.json file or on the local store.
 */
package mark.via.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.checklist.CheckableItemAdapter;
import app.resources.Navigator;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.backup2.AppConfig;
import mark.via.data.DataStore;
import mark.via.gip.R;
import mark.via.model.HistoryItem;
import mark.via.settings2.CredentialsDialog;
import mark.via.settings2.SyncFragment;
import mark.via.settings2.UrlDialogFragment;
import mark.via.util.TextUtils2;
import mark.via.viewmodel.AppHolder;
import server.SyncServer;

/** Cloud sync from the sync screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Gives each test its own empty folder, so backup files from one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private SyncServer server;
    private File data;

    @Before
    public void startServer() throws Exception {
        data = tmp.newFolder("server");
        // Port 0 lets the system choose a free port; getPort() after start() reads the actual one
        // to build the server base URL.
        server = new SyncServer("127.0.0.1", 0, data);
        server.start();
        AppConfig.getInstance(app).setServerBase("http://127.0.0.1:" + server.getPort());
    }

    /**
     * Stops the server after every test, pass or fail, so its port is released.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** The sync screen as the settings open it: pushed over the browser by the Navigator. */
    private static SyncFragment openSync() {
        AppDriver.installWebView();
        // A launcher intent opens the browser without a URL. Navigator.open then pushes the sync
        // screen over it the way the settings would, and the fragment is found by its tag.
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
        Navigator.open(AppDriver.browser(shell), SyncFragment.class);
        AppDriver.idle();
        return (SyncFragment) shell.getSupportFragmentManager().findFragmentByTag("SyncFragment");
    }

    /**
     * Depth-first search returning the first RecyclerView in child order, or null.
     */
    private static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row with the given id, or null when the screen does not show it. */
    private static RecyclerView.ViewHolder row(SyncFragment sync, int id) {
        // A measure at 480 wide and at most 2000 high, followed by layout, binds the holders.
        // indexOfId returns a negative value for an absent row, which is turned into null.
        RecyclerView list = list(sync.requireView());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        int position = ((CheckableItemAdapter) list.getAdapter()).indexOfId(id);
        return position < 0 ? null : list.findViewHolderForAdapterPosition(position);
    }

    private static void tap(SyncFragment sync, int id) {
        // Assumes the row exists; tapping a row the current login state hides fails on the null
        // holder.
        row(sync, id).itemView.performClick();
        AppDriver.idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Confirms whatever AlertDialog was shown last, and idles so its action starts.
     */
    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static CredentialsDialog loginDialog(SyncFragment sync) {
        tap(sync, 1);
        // The login dialog is a child fragment of the sync screen, found by type; if tapping row 1
        // showed none, the test fails right away.
        for (Fragment f : sync.getChildFragmentManager().getFragments()) {
            if (f instanceof CredentialsDialog) {
                return (CredentialsDialog) f;
            }
        }
        throw new AssertionError("no login dialog");
    }

    private static void login(SyncFragment sync, String name, String password) {
        View v = loginDialog(sync).requireView();
        ((EditText) v.findViewById(R.id.b_)).setText(name);
        ((EditText) v.findViewById(R.id.b4)).setText(password);
        ((CheckBox) v.findViewById(R.id.aq)).setChecked(true);
        // Clearing toasts first means the wait below only sees a toast from this attempt.
        ShadowToast.reset();
        v.findViewById(R.id.es).performClick();
        // Every answer but "0" (logged in) shows a toast.
        UpdateTest.await(() -> ShadowToast.getLatestToast() != null || AppHolder.getConfig().isLoggedIn());
    }

    private static HistoryItem bookmark(String url, String title) {
        HistoryItem item = new HistoryItem(url, title);
        // The folder is set to an empty string rather than left as the constructor sets it.
        item.setFolder("");
        return item;
    }

    /** Log in (a new account), upload, change things here, download and restore, log out. */
    @Test
    public void loginUploadRestoreLogout() {
        SyncFragment sync = openSync();
        DataStore store = AppHolder.getDataStore();
        AppConfig config = AppHolder.getConfig();
        store.saveBookmarks(new ArrayList<>(List.of(bookmark("https://example.org/", "Example"))));
        config.setFullscreen(true);

        // The first login for a new name creates the account and shows R.string.l2. The config
        // then keeps TextUtils2.hash of the password, not the password itself.
        login(sync, "alice", "secret");
        assertTrue(config.isLoggedIn());
        assertEquals(app.getString(R.string.l2), ShadowToast.getTextOfLatestToast());
        assertEquals(TextUtils2.hash("secret"), config.getPassword());

        // Upload needs one confirmation; success is seen when the server writes
        // backups/<name>.json.
        tap(sync, 5);
        ok();
        File backup = new File(data, "backups/alice.json");
        UpdateTest.await(backup::isFile);

        store.deleteBookmarksByUrl("https://example.org/");
        config.setFullscreen(false);
        assertNull(store.findEntry("https://example.org/"));

        // Restore is confirmed the same way. Waiting for the bookmark to reappear also covers the
        // settings, since fullscreen is true again by then.
        tap(sync, 4);
        ok();
        UpdateTest.await(() -> store.findEntry("https://example.org/") != null);
        assertTrue(config.isFullscreen());

        tap(sync, 2);
        ok();
        // After logout the login row is shown again, so row(sync, 1) is no longer null.
        assertFalse(config.isLoggedIn());
        assertNotNull(row(sync, 1));
    }

    /**
     * Depth-first search returning the first EditText in child order, or null; the delete dialog
     * has a single password field.
     */
    private static EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = input(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void deleteCloudData(SyncFragment sync, String password) {
        // Clears toasts so a refusal toast from this attempt can be told apart from older ones.
        ShadowToast.reset();
        tap(sync, 6);
        input(dialog().getWindow().getDecorView()).setText(password);
        ok();
    }

    /**
     * The login dialog needs the agreement and opens its pages; a wrong password is refused at
     * login and when deleting the cloud data; changing the server logs out.
     */
    @Test
    public void passwordAgreementAndServerAreChecked() throws Exception {
        SyncFragment sync = openSync();
        AppConfig config = AppHolder.getConfig();
        login(sync, "bob", "right");
        // Logs out at once so the next login dialog can be checked: it keeps the name but the
        // agreement box is unchecked.
        tap(sync, 2);
        ok();

        CredentialsDialog dialog = loginDialog(sync);
        View v = dialog.requireView();
        assertEquals("bob", ((EditText) v.findViewById(R.id.b_)).getText().toString());
        ((EditText) v.findViewById(R.id.b4)).setText("right");
        v.findViewById(R.id.es).performClick();
        AppDriver.idle();
        assertTrue(dialog.isAdded());
        assertFalse(config.isLoggedIn());
        TextView links = v.findViewById(R.id.ej);
        ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class)[0].onClick(links);
        AppDriver.idle();
        UrlDialogFragment page = (UrlDialogFragment) dialog.getChildFragmentManager().getFragments().get(0);
        WebView web = (WebView) ((ViewGroup) page.requireView()).getChildAt(0);
        assertEquals("http://127.0.0.1:" + server.getPort() + "/zh-cn/docs/terms-of-use.html", shadowOf(web).getLastLoadedUrl());
        dialog.dismiss();
        AppDriver.idle();

        // A wrong password is refused with R.string.o4 and the account stays logged out.
        login(sync, "bob", "wrong");
        assertFalse(config.isLoggedIn());
        assertEquals(app.getString(R.string.o4), ShadowToast.getTextOfLatestToast());
        login(sync, "bob", "right");
        assertTrue(config.isLoggedIn());

        File backup = new File(data, "backups/bob.json");
        // An empty JSON file is written so that the backup file exists before the delete is tried.
        Files.write(backup.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // With the wrong password the delete is refused with the same o4 toast, and the session
        // stays. With the right one the session ends and the server file is removed, which is
        // awaited because it happens asynchronously.
        deleteCloudData(sync, "wrong");
        assertEquals(app.getString(R.string.o4), ShadowToast.getTextOfLatestToast());
        assertTrue(config.isLoggedIn());
        deleteCloudData(sync, "right");
        assertFalse(config.isLoggedIn());
        UpdateTest.await(() -> !backup.exists());

        login(sync, "bob", "right");
        tap(sync, 3);
        // Choosing server 1 logs out, stores 1 as the sync server, and shows entry 1 of R.array.c
        // as the row's subtitle.
        shadowOf(dialog()).clickOnItem(1);
        AppDriver.idle();
        assertFalse(config.isLoggedIn());
        assertEquals(1, config.getSyncServer());
        assertEquals(app.getResources().getStringArray(R.array.c)[1],
                ((CheckableItemAdapter.ItemViewHolder) row(sync, 3)).subtitleView.getText().toString());
    }

    /** Bookmarks over 48000 characters are left out of an upload once the user agrees. */
    @Test
    public void oversizedBookmarksAreLeftOutAfterConfirming() throws Exception {
        SyncFragment sync = openSync();
        List<HistoryItem> many = new ArrayList<>();
        // 600 bookmarks with long URLs and titles make a bookmark part larger than the limit in
        // the test's description.
        for (int i = 0; i < 600; i++) {
            many.add(bookmark("https://example.org/some/long/path/" + i, "Bookmark number " + i));
        }
        AppHolder.getDataStore().saveBookmarks(many);
        login(sync, "carol", "pw");

        tap(sync, 5);
        // The first confirmation starts the upload. The second accepts leaving the bookmarks out,
        // so the saved backup has settings but no bookmark key.
        ok();
        ok();
        File backup = new File(data, "backups/carol.json");
        UpdateTest.await(backup::isFile);

        JSONObject saved = new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        assertFalse(saved.has("bookmark"));
        assertTrue(saved.has("settings"));
    }
}
