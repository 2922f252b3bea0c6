/*
 * Displays a PDF as a vertical RecyclerView whose adapter draws each page on demand from a single
 * PdfRenderer. loadUri replaces the open document: it closes the previous renderer and descriptor
 * first, then refreshes the adapter. The adapter's item count is the renderer's page count, or
 * zero when nothing is open. Detaching from the window releases both handles, so a reattached
 * viewer needs another loadUri.
 */
package mark.via.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import mark.via.gip.R;
import timber.log.Timber;

/**
 * Shows a PDF file as a scrolling list of its pages, each rendered to the viewer's width when it
 * comes into view.
 */
public class PdfViewer extends RecyclerView {
    /**
     * Owned by this view: opened in loadUri and closed, together with the renderer, in close.
     */
    private ParcelFileDescriptor descriptor;
    /**
     * Null whenever no document is open; the adapter reads it to count pages.
     */
    private PdfRenderer renderer;

    public PdfViewer(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new PageAdapter());
    }

    /**
     * Opens a file:// or content:// URI, or a plain file path. A file that cannot be read leaves
     * the list empty and says so.
     */
    public void loadUri(Uri uri) {
        close();
        try {
            // A uri with no scheme is a bare path and is opened directly as a read-only file; any
            // other scheme goes through the content resolver.
            descriptor = uri.getScheme() == null
                    ? ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY)
                    : getContext().getContentResolver().openFileDescriptor(uri, "r");
            renderer = new PdfRenderer(descriptor);
        } catch (Exception e) {
            Timber.w(e, "cannot open %s", uri);
            // Clears any descriptor opened before the renderer failed, so the adapter counts zero
            // pages.
            close();
            Toast.makeText(getContext(), R.string.pdf_open_failed, Toast.LENGTH_SHORT).show();
        }
        getAdapter().notifyDataSetChanged();
    }

    private void close() {
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception e) {
            Timber.w(e);
        }
        // Reset even when a close threw, so a half-closed document is never reused.
        renderer = null;
        descriptor = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        close();
    }

    private Bitmap renderPage(int index) {
        // The renderer opens one page at a time; the page is closed before the next is opened.
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            if (width <= 0) {
                width = getResources().getDisplayMetrics().widthPixels;
            }
            // Keeps the page's aspect ratio at the target width. The long product avoids int
            // overflow, and both max calls guard against zero. For example, a 612 by 792 point
            // page at 1080 pixels gives 1080 * 792 / 612 = 1397.
            int height = Math.max(1, (int) ((long) width * page.getHeight() / Math.max(1, page.getWidth())));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Pages are drawn on white paper; the renderer leaves the background transparent.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }

    private class PageAdapter extends Adapter<ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            // Lets the view's height follow the bitmap's aspect ratio inside the full-width
            // layout.
            image.setAdjustViewBounds(true);
            MarginLayoutParams params = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pdf_page_gap);
            image.setLayoutParams(params);
            // An empty anonymous subclass, because ViewHolder is abstract.
            return new ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ((ImageView) holder.itemView).setImageBitmap(renderPage(position));
        }

        @Override
        public int getItemCount() {
            return renderer == null ? 0 : renderer.getPageCount();
        }
    }
}
