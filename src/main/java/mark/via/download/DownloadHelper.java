/*
 * Wraps the system DownloadManager for the downloads whose ids are stored in AppConfig as one
 * comma-separated string. queryAll and queryById turn cursor rows into DownloadTask objects
 * through buildInfo. removeDownload drops an id from the stored string and can also cancel the
 * download in the system. register attaches a content observer for progress changes and a receiver
 * for finished downloads, and both pass download ids to the DownloadListener. unregister detaches
 * both and should be called with a context that can reach the same registrations.
 */
package mark.via.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mark.via.backup2.AppConfig;
import mark.via.viewmodel.AppHolder;
import app.download.db.model.DownloadTask;

public class DownloadHelper {

    public interface DownloadListener {
        void onDownloadChanged(long id);
        void onDownloadComplete(long id);
    }

    private static final Uri MY_DOWNLOADS_URI = Uri.parse(
            "content://downloads/my_downloads");
    /**
     * The Handler is bound to the looper of the thread that creates this helper, so onChange runs
     * on that thread.
     */
    private final ContentObserver downloadObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // A change reported on the whole collection URI carries no id, so nothing is forwarded
            // for it.
            if ("my_downloads".equals(uri.getLastPathSegment())) return;
            long id = 0;
            try {
                // parseId throws when the last segment is not a number; the id then stays 0 and no
                // change is reported.
                id = ContentUris.parseId(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (0 != id && null != listener)
                listener.onDownloadChanged(id);
        }
    };
    private final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent) return;
            final String action = intent.getAction();
            if (null == action) return;
            // Notification clicks pass the filter set in register but are dropped here, so only
            // completions reach the listener.
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) return;
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (0 == id) return;
            if (null != listener) listener.onDownloadComplete(id);
        }
    };

    private final DownloadManager downloadManager;
    private final AppConfig prefs;
    private final DownloadListener listener;

    public DownloadHelper(Context context, DownloadListener downloadListener) {
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        prefs = AppHolder.getConfig();
        listener = downloadListener;
    }

    /**
     * Splits on commas; an empty piece becomes -1. The first piece that is not a number ends
     * parsing and leaves the rest as 0, so "5,,x,7" gives [5, -1, 0, 0].
     */
    private long[] parseIds(String str) {
        final String[] pieces = str.split(",");
        final long[] ids = new long[pieces.length];
        try {
            for (int i = 0; i < pieces.length; i++) {
                if (pieces[i].isEmpty()) { ids[i] = -1; continue; }
                ids[i] = Long.parseLong(pieces[i]);
            }
        } catch (Exception e) {}
        return ids;
    }

    private DownloadTask buildInfo(Cursor c) {
        final long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        final int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        String localFileName;
        // Above API 23 the path is taken from the local URI column; older versions read the local
        // filename column directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            final String str = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            localFileName = (null != str) ? Uri.parse(str).getPath() : null;
        } else {
            localFileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        }
        final long so_far = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        final long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        final String uri_str = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
        final Uri local_uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? downloadManager.getUriForDownloadedFile(id)
                : Uri.parse("file://" + localFileName);
        final String media_type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
        final long last_modified = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP));
        final DownloadTask task = new SystemDownloadTask();
        task.setId(id);
        task.setStatus(toAppStatus(status));
        task.setDownloadedBytes(so_far);
        task.setTotalBytes(total);
        // Splits the path at its last separator: "/sdcard/Download/a.apk" gives the name "a.apk"
        // and the directory "/sdcard/Download".
        final int index = null != localFileName ? localFileName.lastIndexOf(File.separatorChar) : -1;
        final String file_name = index >= 0 ? localFileName.substring(index + 1) : localFileName;
        // With no separator or no path, the directory falls back to the standard Downloads
        // directory name.
        final String directory = index >= 0 ? localFileName.substring(0, index) : Environment.DIRECTORY_DOWNLOADS;
        task.setName(file_name);
        task.setDirectory(directory);
        task.setUrl(uri_str);
        task.setUri(local_uri);
        task.setMimeType(media_type);
        // The timestamp is converted from milliseconds to seconds, and only the last-modified time
        // is available, so it also fills the created time.
        task.setUpdatedAt(last_modified / 1000);
        task.setCreatedAt(last_modified / 1000);
        return task;
    }

    private List<DownloadTask> readAll(Cursor c) {
        final List<DownloadTask> tasks = new ArrayList<>();
        if (null == c) return tasks;

        while (c.moveToNext()) {
            final DownloadTask task = buildInfo(c);
            tasks.add(task);
        }
        // This method closes the cursor, so callers must not use it afterwards.
        c.close();
        return tasks;
    }

    // Maps DownloadManager status codes to the app's own status values
    private int toAppStatus(int status) {
        switch (status) {
            case DownloadManager.STATUS_PENDING: return 90;
            case DownloadManager.STATUS_RUNNING: return 92;
            case DownloadManager.STATUS_PAUSED: return 80;
            case DownloadManager.STATUS_SUCCESSFUL: return 100;
        }
        // Any other status, such as a failed download, maps to 200.
        return 200;
    }

    public void removeDownload(long id, boolean cancel) {
        // Cancelling also removes the record from the system manager; if that fails, the error is
        // logged and the id is still dropped from the stored list.
        if (cancel) {
            try {
                downloadManager.remove(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final long[] ids = parseIds(prefs.getDownloadIds());
        final StringBuilder sb = new StringBuilder();
        boolean added = false;
        // Rebuilds the string without the given id, so "3,5,7" becomes "3,7" when 5 is removed.
        for (long cur_id : ids) {
            if (cur_id == id) continue;
            if (added) sb.append(',');
            sb.append(cur_id);
            added = true;
        }
        prefs.setDownloadIds(sb.toString());
    }

    public List<DownloadTask> queryAll() {
        try {
            final long[] ids = parseIds(prefs.getDownloadIds());
            Timber.d("queryall: %s", Arrays.toString(ids));
            DownloadManager.Query q = new DownloadManager.Query();
            // Only downloads whose ids are in the stored list are queried, so downloads from other
            // apps are not shown.
            q.setFilterById(ids);
            return readAll(downloadManager.query(q));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure while reading or querying gives an empty list instead of an exception.
        return new ArrayList<>();
    }

    public DownloadTask queryById(long id) {
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(id);
        Cursor cursor = downloadManager.query(q);
        if (null == cursor) return null;
        // No matching row means the system no longer knows this id.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        DownloadTask task = buildInfo(cursor);
        cursor.close();
        return task;
    }

    public void register(Context context) {
        try {
            // Descendant notifications are enabled so that changes on each download's own URI
            // under the collection reach onChange.
            context.getContentResolver().registerContentObserver(MY_DOWNLOADS_URI, true, downloadObserver);
            final IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(completeReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    public void unregister(Context context) {
        try {
            context.getContentResolver().unregisterContentObserver(downloadObserver);
            context.unregisterReceiver(completeReceiver);
        } catch (Exception ignored) {
        }
    }
}
