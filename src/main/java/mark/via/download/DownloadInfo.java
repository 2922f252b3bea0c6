/*
 * Carries one page download's request details into DownloadDialog: url, user agent and
 * Content-Disposition are fixed at creation, while file name, MIME type and size have setters so
 * they can change afterwards.
 */
package mark.via.download;

/**
 * What DownloadDialog shows and hands back for a page's download.
 */
public class DownloadInfo {

    private final String url;
    private String fileName;
    private final String userAgent;
    private final String disposition;
    private String mimeType;
    private long size;

    /**
     * Stores every value as given, with no checks, so any string may be null.
     */
    public DownloadInfo(String url, String fileName, String userAgent, String disposition, String mimeType, long size) {
        this.url = url;
        this.fileName = fileName;
        this.userAgent = userAgent;
        this.disposition = disposition;
        this.mimeType = mimeType;
        this.size = size;
    }

    /**
     * The download URL.
     */
    public String getUrl() {
        return url;
    }

    /**
     * The file name.
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The page's user agent.
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * The Content-Disposition header of the response.
     */
    public String getContentDisposition() {
        return disposition;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Bytes; 0 or less when unknown.
     */
    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
