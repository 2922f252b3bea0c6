/*
 * Drives the downloads screen through the real browser shell under Robolectric. openDownloads
 * launches the app on a web page, opens the browser menu and taps the downloads entry. The tests
 * then act on rows, dialogs and buttons, and check the list text, the DownloadManager's stored
 * tasks and the files held by MediaStoreStandIn. The static helpers row, inputs, find, status,
 * count and stored are package-visible, and PdfTest.PdfEngine is installed as a shadow for the
 * built-in PDF viewer.
 */
package mark.via.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.common.download.DownloadManager;
import app.common.download.DownloadManagers;
import app.download.db.model.DownloadTask;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.gip.R;
import mark.via.pdf.PdfTest;
import mark.via.service.DownloadService;
import mark.via.util.StorageUtils;
import mark.via.viewmodel.AppHolder;

/**
 * The downloads screen, opened from the browser's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfTest.PdfEngine.class)
public class DownloadScreenTest {
    /**
     * A minimal one-page PDF. It is written with ISO_8859_1, so each char is one byte and
     * PDF.length() equals the downloaded size shown in the row.
     */
    static final String PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    private FileServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Installs the WebView before launch, and maps the pdf extension so that the MIME lookup for
     * doc.pdf yields application/pdf, which the row then shows.
     */
    static Shell openDownloads() {
        AppDriver.installWebView();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))).get();
        shell.findViewById(R.id.browser_menu).performClick();
        AppDriver.idle();
        row(shell, R.id.de, 3).itemView.performClick(); // 4: downloads
        AppDriver.idle();
        return shell;
    }

    /**
     * The list is measured at 480 wide and up to 1600 tall and laid out first, because only
     * laid-out rows have view holders. A position outside that height returns null.
     */
    static RecyclerView.ViewHolder row(Shell shell, int recyclerId, int position) {
        RecyclerView list = shell.findViewById(recyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Collects EditTexts depth first in child order; the add dialog's URL field therefore comes
     * first and the name field second.
     */
    static List<EditText> inputs(View view) {
        List<EditText> found = new ArrayList<>();
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(inputs(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * Reads the status line of a row in the downloads list.
     */
    static String status(Shell shell, int position) {
        return ((TextView) row(shell, R.id.dd, position).itemView.findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void addDownloadAndOpenIt() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        server = new FileServer(PDF.getBytes(StandardCharsets.ISO_8859_1));
        Shell shell = openDownloads();
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(shell.getSupportFragmentManager().findFragmentByTag("HostFragment"));
        assertEquals(View.VISIBLE, shell.findViewById(R.id.eu).getVisibility());

        // add by URL
        shell.findViewById(R.id.fb).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = inputs(add.getWindow().getDecorView());
        fields.get(0).setText(server.url());
        fields.get(1).setText("doc.pdf");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        // Before the service runs, the new row shows the waiting state and the MIME type taken
        // from the name.
        assertEquals("Waiting · application/pdf", status(shell, 0));

        // the service downloads it; the row follows
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        DownloadManager manager = DownloadManagers.get(app);
        DownloadTask task = DownloadEngineTest.await(manager, manager.getAll().get(0).getId());
        AppDriver.idle();
        assertEquals(100, task.getStatus());
        // A finished row shows only its size, here the PDF's byte count.
        assertEquals(PDF.length() + " B", status(shell, 0));
        assertEquals(PDF, new String(Files.readAllBytes(media.file(task.getUri()).toPath()), StandardCharsets.ISO_8859_1));

        // no app opens PDFs here, so the built-in viewer does
        shadowOf(app).checkActivities(true);
        row(shell, R.id.dd, 0).itemView.performClick();
        AppDriver.idle();
        Fragment pdf = shell.getSupportFragmentManager().findFragmentByTag("PdfFragment");
        assertNotNull(pdf);
        assertEquals(task.getUri().toString(), pdf.requireArguments().getString("pdfPath"));
        assertEquals("doc.pdf", pdf.requireArguments().getString("pdfName"));
    }

    /**
     * Downloads the app started in the system DownloadManager are listed with the others and
     * followed to their end.
     */
    @Test
    public void systemDownloadsAreListedAndFollowed() {
        Application app = RuntimeEnvironment.getApplication();
        android.app.DownloadManager system = (android.app.DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE);
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse("https://example.com/app.apk"));
        request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, "app.apk");
        // Robolectric numbers its first download 0, which the system never does: another app's
        // download takes that number
        system.enqueue(new android.app.DownloadManager.Request(Uri.parse("https://example.com/other")));
        long id = system.enqueue(request);
        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_RUNNING);
        shadowOf(request).setTotalSize(4096);
        shadowOf(request).setBytesSoFar(1024);
        // The app's config lists the ids of its system downloads as a string, which the screen
        // uses to pick this one out.
        AppHolder.getConfig().setDownloadIds(String.valueOf(id));

        Shell shell = openDownloads();

        TextView title = row(shell, R.id.dd, 0).itemView.findViewById(R.id.title);
        assertEquals("app.apk", title.getText().toString());
        // 1024 of 4096 bytes is shown as 1.0 KB / 4.0 KB, followed by the rest of the status.
        assertTrue(status(shell, 0), status(shell, 0).startsWith("1.0 KB / 4.0 KB"));

        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(request).setBytesSoFar(4096);
        // The completion broadcast makes the screen read the download again; the row then shows
        // only the total size.
        app.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
        AppDriver.idle();

        assertEquals("4.0 KB", status(shell, 0));
    }

    /**
     * A stored task whose file exists in the media store.
     */
    static DownloadTask stored(MediaStoreStandIn media, String name, String url, int status, long createdAt) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri uri = StorageUtils.createDownloadUri(app, android.os.Environment.DIRECTORY_DOWNLOADS, name, "text/plain");
        Files.write(media.file(uri).toPath(), name.getBytes(StandardCharsets.UTF_8));
        DownloadTask task = new DownloadTask();
        task.setName(name);
        task.setUrl(url);
        task.setMimeType("text/plain");
        task.setDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        task.setUri(uri);
        task.setStatus(status);
        task.setTotalBytes(name.length());
        DownloadManager manager = DownloadManagers.get(app);
        manager.insert(task);
        // createdAt is set through an update after the insert; the list is ordered by it, newest
        // first.
        task.setCreatedAt(createdAt);
        manager.update(task);
        return task;
    }

    /**
     * Searches depth first and returns the first view of the type, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static int count(Shell shell) {
        return ((RecyclerView) shell.findViewById(R.id.dd)).getAdapter().getItemCount();
    }

    /**
     * Bulk delete removes the rows whose deletion succeeded, and only those.
     */
    @Test
    public void bulkDeleteKeepsWhatFailed() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        // In seconds, to match createdAt; the loose file's lastModified is set in milliseconds,
        // hence now * 1000.
        long now = System.currentTimeMillis() / 1000;
        DownloadTask newest = stored(media, "new.txt", "https://example.com/new", 100, now + 100);
        DownloadTask oldest = stored(media, "old.txt", "https://example.com/old", 200, now - 100);
        // A file in the downloads folder that has no task is listed as a row too, between the two
        // tasks by time.
        File local = new File(DownloadFiles.DEFAULT_PATH, "kept.txt");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), new byte[]{1});
        local.setLastModified(now * 1000);
        Shell shell = openDownloads();
        assertEquals(3, count(shell));
        assertEquals("0 B / 7 B · Failed", status(shell, 2)); // the failed task: size done and state
        // the listed file becomes something that cannot be deleted
        local.delete();
        // A non-empty directory in the file's place makes its deletion fail, so its row must stay.
        new File(local, "inside").mkdirs();

        shell.findViewById(R.id.et).performClick();
        shell.findViewById(R.id.fe).performClick();
        assertEquals("Delete (3)", ((TextView) shell.findViewById(R.id.eq)).getText().toString());
        shell.findViewById(R.id.eq).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the dialog's box deletes the files as well, which is why the media store ends
        // up empty.
        find(confirm.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        // Only the row whose deletion failed remains.
        assertEquals(1, count(shell));
        assertEquals("kept.txt", ((TextView) row(shell, R.id.dd, 0).itemView.findViewById(R.id.title)).getText().toString());
        assertTrue(DownloadManagers.get(RuntimeEnvironment.getApplication()).getAll().isEmpty());
        assertTrue(media.files.isEmpty());
        assertEquals(View.GONE, shell.findViewById(R.id.eq).getVisibility());
    }

    private static AlertDialog itemMenu(Shell shell, int position) {
        // A long click opens the row's menu as the latest dialog.
        row(shell, R.id.dd, position).itemView.performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The row menu of a finished download, and the row button of a paused one.
     */
    @Test
    public void rowMenuAndButton() throws Exception {
        MediaStoreStandIn media = MediaStoreStandIn.install();
        long now = System.currentTimeMillis() / 1000;
        DownloadTask done = stored(media, "a.txt", "https://example.com/a.txt", 100, now + 100);
        DownloadTask paused = stored(media, "b.txt", "https://example.com/b.txt", 80, now);
        Application app = RuntimeEnvironment.getApplication();
        Shell shell = openDownloads();

        // the paused row's button resumes it
        row(shell, R.id.dd, 1).itemView.findViewById(R.id.action_button).performClick();
        // Resuming goes out as a service intent with the task id in the "id" extra.
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("mark.via.receiver.DownloadReceiver.RESUME", resume.getAction());
        assertEquals(paused.getId(), resume.getLongExtra("id", 0));

        // rename, copy link, show the source, download again, then delete keeping the file
        shadowOf(itemMenu(shell, 0)).clickOnItem(0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("c.txt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        DownloadTask renamed = DownloadManagers.get(app).getAll().get(0);
        assertEquals("c.txt", renamed.getName());
        assertEquals("a.txt", new String(Files.readAllBytes(media.file(renamed.getUri()).toPath()), StandardCharsets.UTF_8));
        assertTrue(media.file(done.getUri()) == null);

        // Item 2 copies the download's URL to the clipboard.
        shadowOf(itemMenu(shell, 0)).clickOnItem(2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Application.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/a.txt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item 3 opens the source URL in this app's own package.
        shadowOf(itemMenu(shell, 0)).clickOnItem(3);
        Intent source = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/a.txt"), source.getData());
        assertEquals(app.getPackageName(), source.getPackage());

        // Item 1 downloads again after a confirmation. The renamed file is removed and a
        // redownload intent is sent for the same task.
        shadowOf(itemMenu(shell, 0)).clickOnItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("mark.via.receiver.DownloadReceiver.REDOWNLOAD", again.getAction());
        assertEquals(done.getId(), again.getLongExtra("id", 0));
        assertTrue(media.file(renamed.getUri()) == null);

        // The task now points to a new file, which the final delete must keep.
        Uri fresh = DownloadManagers.get(app).getAll().get(0).getUri();
        assertTrue(media.file(fresh) != null);
        // Item 4 deletes. The file box is unchecked by default, so only the task goes and the file
        // stays.
        shadowOf(itemMenu(shell, 0)).clickOnItem(4);
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(!find(delete.getWindow().getDecorView(), CheckBox.class).isChecked());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals(1, count(shell));
        // The paused task is the only one left in the store.
        assertEquals(paused.getId(), DownloadManagers.get(app).getAll().get(0).getId());
        assertTrue(media.file(fresh) != null);
    }
}
