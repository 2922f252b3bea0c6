/*
 * Shows a download confirmation with an editable file name, the size when known, and cancel,
 * copy-link and confirm buttons. onViewCreated fills in a missing MIME type or name, binds the
 * views and, when the size is unknown, looks it up. For network URLs it sends a HEAD request on a
 * background thread; for data URLs it reads the size from the URL's own content. Request results
 * are written into info off the main thread, then the arguments and views are refreshed on it.
 * Confirming trims the name, derives a MIME type from its extension and hands the info to the
 * callback before dismissing.
 */
package mark.via.download;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.TextView;

import app.download.util.FileUtils;
import app.download.util.MimeTypes;
import app.lib.download.util.UrlUtil;
import app.resources.ToastUtils;

import timber.log.Timber;

import java.net.HttpURLConnection;
import java.net.URL;

import mark.via.base.BaseDialogFragment;
import mark.via.util.BackgroundTaskRunner;
import mark.via.util.FileSizeUtil;
import mark.via.gip.R;

/**
 * Confirms or edits a pending download. Its state is a DownloadInfo rebuilt in onCreate from the
 * fragment arguments, so each change to info is written back with putInfoArgs to survive
 * recreation.
 */
public class DownloadDialog extends BaseDialogFragment {
    /**
     * Bound in onViewCreated; the methods that touch these views assume it has run.
     */
    private EditText fileNameInput;
    private TextView sizeText;
    private TextView copyButton;
    private DownloadInfo info;
    /**
     * Held only in this field and not in the arguments, so after recreation it is null until set
     * again, and confirming only dismisses.
     */
    private DownloadCallback callback;

    private void onNameFocusChanged(View v, boolean hasFocus) {
        // This replaces select-all on focus. For example, "report.pdf" has its dot at index 6 and
        // 10 − 6 = 4 < 7, so only "report" is selected. A name with no dot, or whose last dot is 7
        // or more characters from the end, is selected whole.
        if (hasFocus) {
            String name = this.fileNameInput.getText().toString();

            // Select only the base name when the text ends with a short extension
            int index = name.lastIndexOf(".");
            if (index != -1 && name.length() - index < 7) {
                this.fileNameInput.setSelection(0, index);
            } else {
                this.fileNameInput.selectAll();
            }
        }
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * Copies the link with a toast and closes the dialog without starting a download.
     */
    private void onCopyClick(View v) {
        String url = this.info.getUrl();
        ToastUtils.copy(requireContext(), url, R.string.url_copied);
        dismiss();
    }

    private void onConfirmClick(View v) {
        if (this.callback != null) {
            // Surrounding whitespace is trimmed before saving. If the name has a dot, the text
            // after the last one is looked up as an extension, with the current type passed along;
            // "archive." gives an empty extension.
            String name = this.fileNameInput.getText().toString().trim();
            this.info.setFileName(name);

            int index = name.lastIndexOf('.');
            if (index >= 0) {
                String ext = name.substring(index + 1);
                String mime = MimeTypes.fromExtension(ext, this.info.getMimeType());
                this.info.setMimeType(mime);
            }

            this.callback.onConfirm(this.info);
        }
        // The dialog closes whether or not a callback is set.
        dismiss();
    }

    private void refreshInfo() {
        // Runs on the main thread after the HEAD request; the arguments are saved first so the
        // fetched values survive recreation.
        putInfoArgs();
        this.fileNameInput.setText(this.info.getFileName());
        updateSizeText();
        // The copy-link button is hidden for sizes above this fixed limit.
        this.copyButton.setVisibility(this.info.getSize() > 64198568L ? View.GONE : View.VISIBLE);
    }

    private void fetchFileInfo() {
        HttpURLConnection conn = null;

        try {
            String httpUrl = this.info.getUrl();
            // Runs on a background thread. The WebView's cookies for this URL, and the URL itself
            // as Referer, are sent so the server answers as it would within the page's session;
            // HEAD asks for headers only.
            URL url = new URL(httpUrl);
            conn = (HttpURLConnection) url.openConnection();

            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(httpUrl);
            conn.setRequestProperty("Cookie", cookies);
            conn.setRequestProperty("Referer", httpUrl);

            conn.setRequestMethod("HEAD");
            conn.connect();

            int code = conn.getResponseCode();
            // Any status other than 200 leaves info unchanged.
            if (code != HttpURLConnection.HTTP_OK) {
                return;
            }

            long size;
            // getContentLengthLong exists from API 24 and handles lengths past the int range. Both
            // calls give −1 when the length is unknown, which keeps the size text hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                size = conn.getContentLengthLong();
            } else {
                size = conn.getContentLength();
            }
            this.info.setSize(size);

            String contentType = conn.getContentType();
            if (contentType != null) {
                int index = contentType.indexOf(';');
                // Parameters are dropped, e.g. "text/html; charset=utf-8" becomes "text/html".
                if (index > 0) {
                    contentType = contentType.substring(0, index);
                }
            }
            if (contentType != null) {
                this.info.setMimeType(contentType);
            }

            String disposition = conn.getHeaderField("Content-Disposition");
            String fileName = FileUtils.getFileName(httpUrl, disposition, contentType);
            // An .apk name forces the package MIME type, whatever the server sent.
            if (fileName.endsWith(".apk")) {
                this.info.setMimeType("application/vnd.android.package-archive");
            }

            this.info.setFileName(fileName);

            // info was changed on this background thread; the views and arguments are updated on
            // the UI thread.
            BackgroundTaskRunner.runOnUiThread(this, () -> {
                refreshInfo();
            });
        } catch (Exception ex) {
            Timber.e(ex);
        } finally {
            // The connection is closed on every path, including the early return and exceptions,
            // which are only logged.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static DownloadDialog newInstance(DownloadInfo info) {
        // These keys must match the ones read in onCreate and written in putInfoArgs.
        Bundle bundle = new Bundle();
        bundle.putString("url", info.getUrl());
        bundle.putString("fileName", info.getFileName());
        bundle.putString("userAgent", info.getUserAgent());
        bundle.putString("contentDisposition", info.getContentDisposition());
        bundle.putString("mimeType", info.getMimeType());
        bundle.putLong("contentLength", info.getSize());

        DownloadDialog dialog = new DownloadDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    private void fetchLengthFromData() {
        // Runs synchronously on the main thread from onViewCreated, after copyButton and sizeText
        // are bound; the size is measured from the data URL itself.
        String url = this.info.getUrl();
        long size = UrlUtil.getContentLength(url);
        this.info.setSize(size);

        // A fixed size limit hides the copy-link button here as well.
        if (this.info.getSize() > 1019904L) {
            this.copyButton.setVisibility(View.GONE);
        }

        updateSizeText();
        putInfoArgs();
    }

    private void fetchInfoInBackground() {
        BackgroundTaskRunner.execute(() -> {
            fetchFileInfo();
        });
    }

    private void putInfoArgs() {
        // Replaces the arguments with a fresh bundle of all info fields; with no info, the
        // arguments become null.
        Bundle bundle = null;
        if (this.info != null) {
            bundle = new Bundle();
            bundle.putString("url", this.info.getUrl());
            bundle.putString("fileName", this.info.getFileName());
            bundle.putString("contentDisposition", this.info.getContentDisposition());
            bundle.putString("mimeType", this.info.getMimeType());
            bundle.putString("userAgent", this.info.getUserAgent());
            bundle.putLong("contentLength", this.info.getSize());
        }
        setArguments(bundle);
    }

    private void updateSizeText() {
        // Zero or negative means the size is unknown, and the text is hidden.
        long size = this.info.getSize();
        if (size > 0) {
            this.sizeText.setText(getString(R.string.file_size, FileSizeUtil.format(size)));
            this.sizeText.setVisibility(View.VISIBLE);
        } else {
            this.sizeText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside the dialog do not cancel it.
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing or empty arguments leave info null, and a dialog without a URL has nothing to
        // show, so it closes at once.
        if (this.info == null || this.info.getUrl() == null) {
            dismiss();
            return;
        }

        String fileName = this.info.getFileName();
        Timber.d("file name: %s", fileName);

        // For data URLs, a missing or generic octet-stream type is read from the URL, and a
        // missing or empty name is built from that type. Both are then saved to the arguments.
        if (this.info.getUrl().startsWith("data:")) {
            if (this.info.getMimeType() == null || this.info.getMimeType().isEmpty()
                || "application/octet-stream".equals(this.info.getMimeType())) {
                String mime = UrlUtil.getMimeType(this.info.getUrl());
                this.info.setMimeType(mime);
            }

            if (fileName == null || fileName.isEmpty()) {
                String name = UrlUtil.buildFileName(this.info.getMimeType(), null);
                this.info.setFileName(name);
                fileName = name;
            }

            putInfoArgs();
        }

        Timber.d("mime type: %s", this.info.getMimeType());

        // A name that is still null is derived from the URL, Content-Disposition and MIME type; an
        // empty name does not trigger this.
        if (fileName == null) {
            String name = FileUtils.getFileName(this.info.getUrl(), this.info.getContentDisposition(), this.info.getMimeType());
            Timber.d("update file name: %s, with params: %s %s %s",
                name, this.info.getUrl(), this.info.getContentDisposition(), this.info.getMimeType());

            this.info.setFileName(name);

            // As in fetchFileInfo, an .apk name forces the package MIME type.
            if (name.endsWith(".apk")) {
                this.info.setMimeType("application/vnd.android.package-archive");
            }

            putInfoArgs();

            fileName = name;
        }

        this.fileNameInput = view.findViewById(R.id.download_file_name);
        this.sizeText = view.findViewById(R.id.download_size);
        // Select-all on focus is enabled, but the focus listener below narrows the selection to
        // the base name when a short extension is found.
        this.fileNameInput.setText(fileName);
        this.fileNameInput.setSelectAllOnFocus(true);
        this.fileNameInput.setOnFocusChangeListener((v, hasFocus) -> {
            onNameFocusChanged(v, hasFocus);
        });

        View cancel = view.findViewById(R.id.download_cancel);
        cancel.setOnClickListener(v -> {
            onCancelClick(v);
        });

        this.copyButton = view.findViewById(R.id.download_copy);
        this.copyButton.setOnClickListener(v -> {
            onCopyClick(v);
        });

        updateSizeText();

        View okButton = view.findViewById(R.id.download_confirm);
        okButton.setOnClickListener(v -> {
            onConfirmClick(v);
        });

        // A size already present in the arguments skips the lookup. Network URLs query the server
        // in the background and data URLs are measured here; other schemes keep the size hidden.
        if (this.info.getSize() <= 0) {
            if (URLUtil.isNetworkUrl(this.info.getUrl())) {
                fetchInfoInBackground();
            } else if (URLUtil.isDataUrl(this.info.getUrl())) {
                fetchLengthFromData();
            }
        }
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_download, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments, info stays null and onViewCreated dismisses.
        if (args != null && !args.isEmpty()) {
            String url = args.getString("url");
            String fileName = args.getString("fileName");
            String userAgent = args.getString("userAgent");
            String disposition = args.getString("contentDisposition");
            String mimeType = args.getString("mimeType");
            // getLong gives 0 for a missing length, which counts as an unknown size.
            long contentLength = args.getLong("contentLength");
            this.info = new DownloadInfo(url, fileName, userAgent, disposition, mimeType, contentLength);
        }
    }

    /**
     * Receives the info with the edited name and the adjusted MIME type.
     */
    public interface DownloadCallback {
        void onConfirm(DownloadInfo info);
    }

}
