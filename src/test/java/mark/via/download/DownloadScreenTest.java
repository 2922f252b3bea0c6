package mark.via.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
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

import java.nio.charset.StandardCharsets;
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

/**
 * F3: the downloads screen, opened from the browser's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfTest.PdfEngine.class)
public class DownloadScreenTest {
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

    static RecyclerView.ViewHolder row(Shell shell, int recyclerId, int position) {
        RecyclerView list = shell.findViewById(recyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position);
    }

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
        assertEquals("Waiting · application/pdf", status(shell, 0));

        // the service downloads it; the row follows
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        DownloadManager manager = DownloadManagers.get(app);
        DownloadTask task = DownloadEngineTest.await(manager, manager.getAll().get(0).getId());
        AppDriver.idle();
        assertEquals(100, task.getStatus());
        assertEquals(PDF.length() + " B", status(shell, 0));
        assertEquals(PDF, new String(java.nio.file.Files.readAllBytes(media.file(task.getUri()).toPath()), StandardCharsets.ISO_8859_1));

        // no app opens PDFs here, so the built-in viewer does
        shadowOf(app).checkActivities(true);
        row(shell, R.id.dd, 0).itemView.performClick();
        AppDriver.idle();
        Fragment pdf = shell.getSupportFragmentManager().findFragmentByTag("PdfFragment");
        assertNotNull(pdf);
        assertEquals(task.getUri().toString(), pdf.requireArguments().getString("pdfPath"));
        assertEquals("doc.pdf", pdf.requireArguments().getString("pdfName"));
    }
}
