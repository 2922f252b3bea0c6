/*
 * Shows device info followed by the app's log files, read in chunks of up to 50 lines, and lets
 * the user zip the logs with an info file and share the zip through an email intent. onViewCreated
 * collects the non-empty files of every FileLogTree planted in Timber, enables the export action
 * only when some exist, and starts loading. readLogChunk runs on an io thread and advances the
 * shared logIndex and readOffset cursor, and appendLog then adds the text on the main thread.
 * Further chunks load when the scroll view reaches the bottom or cannot scroll yet. The loading
 * flag keeps one read in flight at a time.
 */
package mark.via.settings2;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import app.resources.ToastUtils;
import app.ui.fragment.TitleBarFragment;

import com.valmeno.support.dialog.AppDialog;
import com.valmeno.support.widget.ScrollViewExt;
import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mark.via.base.FileLogTree;
import mark.via.util.AppUtils;
import mark.via.util.FileUtils;
import mark.via.util.TitleBarHelper;
import mark.via.base.util.ZipUtils;
import mark.via.gip.R;

@SuppressWarnings("all")
public class LogReportFragment extends TitleBarFragment {

    /**
     * 发送报告
     */
    private void sendReport(File logFile) {
        // The email MIME type makes mail apps the ones offered, and the zip is attached as a
        // stream.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Via Issue Report");

        Uri uri = Uri.fromFile(logFile);
        // From API 24, file URIs cannot be shared with other apps, so a FileProvider content URI
        // is used and the receiver is granted read access.
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(requireContext(),
                    "mark.via.gp.provider", logFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app takes the intent, a toast says so.
        try {
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils.show(requireContext(), R.string.log_send_failed);
        }
    }

    /**
     * Cursor into logFiles: logIndex picks the file and readOffset counts the characters already
     * read from it. Only readLogChunk changes them.
     */
    private int logIndex = 0;
    private List<File> logFiles;
    /**
     * True from the start of a read until appendLog runs, so scroll events cannot start a second
     * read.
     */
    private boolean loading = false;
    private long readOffset = 0;
    /**
     * Saved in onConfigureTitleBar; onViewCreated uses it to enable the export action.
     */
    private TitleBar titleBar;
    private TextView logView;

    /**
     * Gathers files from every FileLogTree in Timber.forest(). Missing paths, directories and zero-length
     * files are dropped, so the result may be empty.
     */
    private List<File> collectLogFiles() {
        List<File> list = new ArrayList<>();
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof FileLogTree) {
                list.addAll(((FileLogTree) tree).getLogFiles());
            }
        }
        final List<File> result = new ArrayList<>();
        // 仅上传非空的log文件
        for (final File file : list) {
            if (file.exists() && file.isFile() && file.length() > 0)
                result.add(file);
        }

        return result;
    }

    /**
     * Returns up to 50 lines of the current file, each ending in a newline, as a String. At end of
     * file, on a read error or when the file is gone, logIndex moves to the next file and
     * readOffset resets, so the text can be empty.
     */
    private Serializable readLogChunk() {
        int line = 0;
        final StringBuilder builder = new StringBuilder();
        if (logFiles.get(logIndex).exists()) {
            try (InputStreamReader isr = new InputStreamReader(new FileInputStream(logFiles.get(logIndex)), "UTF-8");
                 BufferedReader reader = new BufferedReader(isr)) {
                // skip returns the number of characters actually skipped, so a file that has
                // shrunk leaves readOffset at its new end.
                readOffset = reader.skip(readOffset);
                String text = null;
                // The counter is checked before each read, so at most 50 lines are taken, and when
                // the limit ends the loop, text is non-null and the file stays current. E.g. a
                // 120-line file comes in chunks of 50, 50 and 20, and only the third call advances
                // logIndex.
                while (line++ < 50 && (text = reader.readLine()) != null) {
                    // 加1计入换行符
                    readOffset += text.length();
                    readOffset += 1;
                    builder.append(text).append("\n");
                }
                if (text == null) {
                    // EOF: switch to next log file
                    logIndex++;
                    readOffset = 0;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An unreadable file is passed over, so a short log does not retry it without end.
                logIndex++;
                readOffset = 0;
            }
        } else {
            logIndex++;
            readOffset = 0;
        }

        return builder.toString();
    }

    private void appendLog(Serializable text) {
        // Cleared first so the posted check below can start the next read.
        loading = false;
        logView.setTextIsSelectable(false);
        logView.append((CharSequence) text);
        logView.setTextIsSelectable(true);
        // A log shorter than the screen cannot scroll, so the next chunk loads without a scroll.
        logView.post(() -> {
            // Checks the scroll view that holds logView; a null getView() means the view is gone,
            // and nothing loads.
            if (getView() != null && !((View) logView.getParent()).canScrollVertically(1)) loadNextChunk();
        });
    }

    /**
     * 如果日志内容超过一屏，滚动到底部时加载后面的日志
     */
    private void onScrollChanged(ScrollViewExt scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The last child's bottom minus the visible bottom edge is 0 exactly at the end of the
        // scroll; e.g. a bottom of 3000 with height 1200 and scrollY 1800 gives 0.
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        int delta = view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());

        // if delta == 0, scroll to the bottom.
        if (delta == 0)
            loadNextChunk();
    }

    private void sendReportIfZipped(File file, AppDialog wdp, Boolean ret) {
        // ret is the zip result; the dialog is dismissed whether or not the share starts.
        if (ret && file.exists()) {
            sendReport(file);
        }

        wdp.dismiss();
    }

    private void onExportClick(View v) {
        // Passes a copy because zipAndSend appends info.txt to the list it gets, which would
        // otherwise add it to logFiles and the chunk reader.
        zipAndSend(new ArrayList<>(logFiles));
    }

    private void loadNextChunk() {
        // Returns at once while a read is pending or after every file has been read, so extra
        // scroll events past the end do nothing.
        if (loading || logIndex < 0 || logIndex >= logFiles.size())
            return;

        loading = true;

        Observable
                .fromCallable(this::readLogChunk)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getViewLifecycleOwner())))
                .subscribe(this::appendLog, Timber::e);
    }

    private void zipAndSend(List<File> files) {
        if (files.size() <= 0) return;

        // A dialog that cannot be cancelled stays up until the zip finishes or fails.
        final AppDialog wdp = AppDialog.with(requireContext())
                .message(R.string.ny)
                .cancelable(false)
                .cancelableOutside(false);
        wdp.show();

        // The zip and info.txt are written next to the first log file, and the zip name carries
        // the current time in yyyyMMdd-HHmmss form.
        final File root = files.get(0).getParentFile();
        final String zipName = "via-log-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                .format(System.currentTimeMillis()) + ".zip";
        final File file = new File(root, zipName);
        // Device info is gathered here, and the background step only writes it into info.txt.
        final String info = AppUtils.getDeviceInfo(requireContext());

        Observable
                .fromCallable(() -> {
                    // 添加一个info文本，然后制作zip文件
                    File infoFile = new File(root, "info.txt");
                    FileUtils.writeString(infoFile, info);
                    files.add(infoFile);

                    // The boolean from ZipUtils.zip goes to sendReportIfZipped; if the callable
                    // throws, the dialog is only dismissed.
                    return ZipUtils.zip(file.getAbsolutePath(), files);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(getViewLifecycleOwner())))
                .subscribe(ret -> {
                    sendReportIfZipped(file, wdp, ret);
                }, error -> {
                    wdp.dismiss();
                });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ScrollViewExt sv = view.findViewById(R.id.dj);
        sv.setScrollViewListener((scrollView, x, y, oldX, oldY) ->
                onScrollChanged(scrollView, x, y, oldX, oldY));
        logView = view.findViewById(R.id.f8);
        logView.setText(AppUtils.getDeviceInfo(requireContext()));
        logView.append("\n\n");

        // logFiles must be set before loadNextChunk, which indexes into it.
        logFiles = collectLogFiles();
        titleBar.setActionEnabled(0, !logFiles.isEmpty());

        loadNextChunk();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.v, container, false);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);

        this.titleBar = titleBar;
        TitleBarHelper.setTitle(titleBar, R.string.d9);
        titleBar.addAction(
                new TitleBar.Action(
                        1,
                        0,
                        ContextCompat.getDrawable(requireContext(), R.drawable.cg),
                        getString(R.string.ae)
                ), this::onExportClick);
    }
}
