/*
 * Feeds a download into the current tab's web view through its DownloadListener. It then checks
 * the confirm dialog, the task stored when the user confirms, and the service intent that queues
 * it. A second part turns downloads off for one site and checks that the same listener call then
 * shows a toast instead of the dialog.
 */
package mark.via.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.common.download.DownloadManagers;
import app.download.db.model.DownloadTask;
import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.browser.BrowserFragment;
import mark.via.gip.R;
import mark.via.model.ConfigValue;
import mark.via.viewmodel.AppHolder;

/**
 * A page's download is confirmed in DownloadDialog and queued with the download manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDownloadTest {

    @Test
    public void pageDownloadIsConfirmedAndQueued() {
        AppDriver.installWebView();
        MediaStoreStandIn.install();
        // These mappings let the app derive the mime type from the file extension; the edited name
        // "notes.txt" later gives text/plain even though the page reported application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/docs"))).get();
        BrowserFragment browser = AppDriver.browser(shell);
        Application app = RuntimeEnvironment.getApplication();

        // the page's web view reports a download (its DownloadListener)
        shadowOf(browser.getCurrentTab().getCurrentTab()).getDownloadListener().onDownloadStart(
                "https://example.com/get?id=7", "TestAgent/1.0", "attachment; filename=\"report.pdf\"",
                "application/pdf", 2048);
        AppDriver.idle();

        DownloadDialog dialog = (DownloadDialog) browser.getChildFragmentManager().findFragmentByTag("DownloadDialog");
        assertNotNull(dialog);
        EditText name = dialog.requireView().findViewById(R.id.download_file_name);
        assertEquals("report.pdf", name.getText().toString());
        // The reported 2048 bytes are shown as 2048 / 1024 = 2.0 KB.
        assertEquals("Size: 2.0 KB", ((TextView) dialog.requireView().findViewById(R.id.download_size)).getText().toString());
        name.setText("notes.txt");
        dialog.requireView().findViewById(R.id.download_confirm).performClick();
        AppDriver.idle();

        List<DownloadTask> tasks = DownloadManagers.get(app).getAll();
        assertEquals(1, tasks.size());
        DownloadTask task = tasks.get(0);
        assertEquals("notes.txt", task.getName());
        assertEquals("text/plain", task.getMimeType());
        assertEquals("https://example.com/get?id=7", task.getUrl());
        // The user agent comes from the listener call, and the Referer from the page that was open
        // when the download started.
        assertEquals("TestAgent/1.0", task.getHeaders().get("User-Agent"));
        assertEquals("https://example.com/docs", task.getHeaders().get("Referer"));
        assertEquals(8, task.getStatus());
        assertEquals(2048, task.getTotalBytes());
        // queued through the download service
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("mark.via.receiver.DownloadReceiver.RESUME", start.getAction());
        assertEquals(task.getId(), start.getLongExtra("id", 0));

        // A site with downloads turned off gets no dialog.
        ConfigValue off = new ConfigValue();
        // Stored under the host of the page loaded below, with downloads not allowed.
        off.setEnabled(true);
        off.setDownloadsAllowed(false);
        AppHolder.getDataStore().putSiteSetting("nodl.example", off);
        // Dismissed first, so that the later lookup by tag can only find a dialog opened for the
        // blocked site.
        dialog.dismiss();
        browser.loadUrl("https://nodl.example/");
        AppDriver.idle();
        shadowOf(browser.getCurrentTab().getCurrentTab()).getDownloadListener().onDownloadStart(
                "https://nodl.example/a.pdf", "TestAgent/1.0", null, "application/pdf", 10);
        AppDriver.idle();
        assertNull(browser.getChildFragmentManager().findFragmentByTag("DownloadDialog"));
        assertEquals(shell.getString(R.string.site_downloads_off), ShadowToast.getTextOfLatestToast());
    }
}
