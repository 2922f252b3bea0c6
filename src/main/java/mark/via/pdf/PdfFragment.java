/*
 * Displays one PDF, given as a URI string in the arguments, inside a screen with a title bar.
 * createContentView builds a full-size PdfViewer, dimmed in night mode. onConfigureTitleBar keeps
 * the title bar and sets a default title. onViewCreated uses both stored fields, so it depends on
 * those two callbacks having run first; it then sets the document's name as the title and loads
 * the URI.
 */
package mark.via.pdf;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ui.fragment.TitleBarFragment;
import mark.via.util.TitleBarHelper;

import com.valmeno.support.widget.TitleBar;

import mark.via.common.widget.PdfViewer;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;

@TargetApi(21)
public class PdfFragment extends TitleBarFragment {

    private TitleBar titleBar;
    private PdfViewer pdfViewer;

    @Override
    protected boolean shouldPadContent() {
        return true;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        String pdfPath = getArguments() == null? null : getArguments().getString("pdfPath");
        String pdfName = getArguments() == null? null : getArguments().getString("pdfName");
        // With no path the default title stays and the viewer is left empty.
        if (pdfPath == null) return;

        Uri uri = Uri.parse(pdfPath);
        String name = pdfName == null? uri.getLastPathSegment() : pdfName;
        titleBar.setTitle(name);

        pdfViewer.loadUri(uri);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        pdfViewer = new PdfViewer(requireContext());
        pdfViewer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // dim the document while night mode is on
        if (AppHolder.getConfig().isNightMode()) {
            // Alpha 0x80 (128 of 255) black drawn over the content darkens it by about half.
            pdfViewer.setForeground(new ColorDrawable(0x80000000));
        }

        return pdfViewer;
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        // Stored so that onViewCreated can set the document name as the title.
        this.titleBar = titleBar;
        TitleBarHelper.setTitle(titleBar, R.string.a8);
    }
}
