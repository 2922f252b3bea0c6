/*
 * Opens hand-written PDFs in the app's PDF screen under Robolectric, with PdfEngine shadowing the
 * platform PdfProcessor. openPdf launches the app, writes the text to a file and hands the file's
 * Uri to the browser. The engine then reads page sizes from that file and paints every page one
 * colour, and the tests find the viewer and the title by walking the fragment's views. Native
 * graphics mode makes the rendered bitmaps hold real pixels, so a page's colour and size can be
 * checked.
 */
package mark.via.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mark.via.AppDriver;
import mark.via.Shell;
import mark.via.browser.BrowserFragment;
import mark.via.common.widget.PdfViewer;
import mark.via.gip.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PdfTest.PdfEngine.class)
public class PdfTest {
    /**
     * Opaque colour that renderPage paints and the first test reads back at pixel (5, 5).
     */
    private static final int PAGE_COLOR = 0xFF3366CC;
    /**
     * Two pages, each with a 200 by 300 MediaBox, so a page shown at width w is w * 3 / 2 tall.
     */
    private static final String TWO_PAGES = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    /**
     * Robolectric has no native PDF engine (pdfium) behind PdfRenderer, nor behind PdfDocument, so
     * the test writes the PDF by hand and this stands in for the engine: it takes the page sizes
     * from the MediaBox entries and paints each page one colour.
     */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfEngine {
        /**
         * One width and height pair per MediaBox, in file order; the index is the page number the
         * renderer asks for.
         */
        private final List<int[]> pages = new ArrayList<>();

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            FileInputStream in = new FileInputStream(input.getFileDescriptor());
            // ISO-8859-1 maps each byte to one char, so the bytes written by openPdf come back
            // unchanged for the header check and the regex.
            String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            // The second test relies on this exception: a non-PDF file ends in an empty viewer and
            // the open-failed toast.
            if (!text.startsWith("%PDF-")) {
                throw new IOException("file not in PDF format");
            }
            // Matches only boxes that start at 0 0; each match adds a page.
            Matcher box = Pattern.compile("/MediaBox\\[0 0 (\\d+) (\\d+)\\]").matcher(text);
            while (box.find()) {
                pages.add(new int[]{Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
            }
        }

        @Implementation
        protected int getNumPages() {
            return pages.size();
        }

        @Implementation
        protected int getPageWidth(int page) {
            return pages.get(page)[0];
        }

        @Implementation
        protected int getPageHeight(int page) {
            return pages.get(page)[1];
        }

        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean print) {
            // Ignores clip and transform and fills the whole bitmap.
            bitmap.eraseColor(PAGE_COLOR);
        }

        @Implementation
        protected void retainPage(int page) {
        }

        @Implementation
        protected void releasePage(int page) {
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null when
     * none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Shell openPdf(String content, String name) throws IOException {
        AppDriver.installWebView();
        Shell shell = AppDriver.launch(new Intent(Intent.ACTION_MAIN)).get();
        File file = new File(shell.getFilesDir(), "doc.pdf");
        // Written with the same charset the engine reads with.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        AppDriver.browser(shell).openPdf(Uri.fromFile(file).toString(), name);
        AppDriver.idle();
        return shell;
    }

    /** A PDF opened from the browser shows its pages at the viewer's width under its name; Back returns to the browser. */
    @Test
    public void pdfShowsItsPages() throws Exception {
        Shell shell = openPdf(TWO_PAGES, "Two pages");
        BrowserFragment browser = AppDriver.browser(shell);
        assertFalse(browser.isVisible());
        PdfFragment fragment = (PdfFragment) shell.getSupportFragmentManager().findFragmentByTag("PdfFragment");
        PdfViewer viewer = find(fragment.requireView(), PdfViewer.class);
        assertEquals("Two pages", find(fragment.requireView(), TextView.class).getText().toString());

        assertEquals(2, viewer.getAdapter().getItemCount());
        // The first page's bitmap fills the viewer's width, and the 200 by 300 box makes it 3/2 as
        // tall: 600 wide gives 900.
        Bitmap page = ((BitmapDrawable) ((ImageView) viewer.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(viewer.getWidth(), page.getWidth());
        assertEquals(page.getWidth() * 3 / 2, page.getHeight());
        assertEquals(PAGE_COLOR, page.getPixel(5, 5));

        shell.onBackPressed();
        AppDriver.idle();
        assertTrue(browser.isVisible());
    }

    /** A file that is not a PDF leaves the viewer empty and says it cannot be opened. */
    @Test
    public void unreadableFileShowsError() throws Exception {
        Shell shell = openPdf("<html>not a pdf</html>", null);
        PdfViewer viewer = find(shell.getSupportFragmentManager().findFragmentByTag("PdfFragment").requireView(), PdfViewer.class);
        // No pages were read, so the adapter has none.
        assertEquals(0, viewer.getAdapter().getItemCount());
        assertEquals(shell.getString(R.string.pdf_open_failed), ShadowToast.getTextOfLatestToast());
    }
}
