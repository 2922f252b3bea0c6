/*
 * Mutable record of one download, shared by reference between the store, the queue, the downloader
 * and the UI. Most fields are plain get/set pairs. The boolean properties are packed as bits into
 * the flags int, and the target is kept as a Uri that getFilePath and setFileUriString convert to
 * and from text. speed is volatile because the downloader writes it while other threads read it.
 */
package app.download.db.model;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * One download: what to fetch, where it goes and how far it got. The store keeps it in the tasks
 * table; the downloader, the queue, the downloads screen and the service share the same objects.
 * Status codes are listed in TaskStatus; sizes are bytes (-1 unknown), times are seconds.
 */
public class DownloadTask {

    /**
     * Bits of the flags column.
     */
    private static final int FLAG_RANGE_SUPPORTED = 1;
    /**
     * Each flag owns its own bit, so any mix fits in flags; range support together with info
     * fetched gives 3.
     */
    private static final int FLAG_INFO_FETCHED = 2;
    private static final int FLAG_NAME_AUTO_DETECTED = 4;
    private static final int FLAG_NOTIFY = 8;

    private long id;
    /**
     * Starts empty rather than null, matching the rule that setName keeps.
     */
    private String name = "";
    private String url;
    private Map<String, String> headers;
    private String mimeType;
    /**
     * -1 stands for an unknown size until a real size is set.
     */
    private long totalBytes = -1;
    /**
     * Counted in bytes like totalBytes, so downloadedBytes / totalBytes gives a progress fraction
     * only when totalBytes is not -1.
     */
    private long downloadedBytes;
    /**
     * Bytes per second while downloading, not stored; negative while unknown.
     */
    private volatile long speed = -1;
    /**
     * Holds a TaskStatus code; a new object starts at 0, which none of TaskStatus's tests match.
     */
    private int status;
    private String errorMessage;
    /**
     * The most connections the downloader may open for this task.
     */
    private int concurrency = 3;
    private String directory;
    /**
     * The saved target, which getFilePath and setFileUriString read and write in text form.
     */
    private Uri uri;
    private int priority;
    /**
     * Holds the FLAG_ bits; setFlags replaces all of them at once, while the named setters change
     * one bit each.
     */
    private int flags;
    private long createdAt;
    private long updatedAt;
    private int maxRetries = 8;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The file name; never null, empty when unknown.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null is stored as an empty string, which is what keeps getName from ever returning null.
        this.name = name == null ? "" : name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        // The map is kept as given, so a later putHeader changes the caller's map too.
        this.headers = headers;
    }

    /**
     * A null value removes the header.
     */
    public void putHeader(String key, String value) {
        // A null value removes the key, and on a task with no map it does nothing, without
        // creating one.
        if (value == null) {
            if (headers != null) {
                headers.remove(key);
            }
            return;
        }
        if (headers == null) {
            // The map is created only on the first non-null header.
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getConcurrency() {
        return concurrency;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * The folder the file was created in: a MediaStore relative path such as "Download", or a
     * directory path.
     */
    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * The target as text (a content or file uri, or a path), as the file store opens it.
     */
    public String getFilePath() {
        // Null when no target is set; otherwise the Uri's toString.
        return uri == null ? null : uri.toString();
    }

    public void setFileUriString(String uriString) {
        // A null string clears the target; any other string is parsed with Uri.parse, which does
        // not reject malformed text.
        this.uri = uriString == null ? null : Uri.parse(uriString);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    private void setFlag(int flag, boolean on) {
        // Sets or clears one bit and leaves the others as they are: with flags 3, turning
        // FLAG_RANGE_SUPPORTED off gives 2.
        flags = on ? flags | flag : flags & ~flag;
    }

    /**
     * Whether the server answers byte ranges, so the file can be fetched in parts and resumed.
     */
    public boolean isRangeSupported() {
        return (flags & FLAG_RANGE_SUPPORTED) != 0;
    }

    public void setRangeSupported(boolean rangeSupported) {
        setFlag(FLAG_RANGE_SUPPORTED, rangeSupported);
    }

    public boolean isInfoFetched() {
        return (flags & FLAG_INFO_FETCHED) != 0;
    }

    public void setInfoFetched(boolean infoFetched) {
        setFlag(FLAG_INFO_FETCHED, infoFetched);
    }

    /**
     * Whether the name was made up from the URL, so the received type may change its extension.
     */
    public boolean isNameAutoDetected() {
        return (flags & FLAG_NAME_AUTO_DETECTED) != 0;
    }

    public void setNotify(boolean notify) {
        setFlag(FLAG_NOTIFY, notify);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public String toString() {
        // The name and URL are included as they are, while headers, mime type, error message and
        // times are left out of the text.
        return "DownloadTask{id=" + id + ", name='" + name + "', url='" + url + "', status=" + status
                + ", total=" + totalBytes + ", downloaded=" + downloadedBytes + ", concurrency=" + concurrency
                + ", uri=" + uri + ", flags=" + flags + ", retries=" + maxRetries + '}';
    }
}
