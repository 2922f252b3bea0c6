/*
 * Captures a URL with its lowercased file extension, the local time it was set as HH:mm:ss, and
 * two flag bits: bit 0 blocked, bit 1 media.
 */
package mark.via.model;

import app.browser.util.UrlUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class UrlRecord {

    private String extension;
    private String url;
    private String time;
    private int flags;

    public UrlRecord(String url, boolean block) {
        this.flags = 0;
        // setUrl runs first because it also sets the media bit.
        setUrl(url);
        setBlocked(block);
    }

    private void setBlocked(boolean block) {
        // Only ORs, so passing false leaves the bit as it was.
        flags |= (block ? 0x1 : 0x0);
    }

    public String getTime() {
        return time;
    }

    public String getExtension() {
        return extension;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBlocked() {
        return (flags & 0x1) == 0x1;
    }

    public boolean isMediaFile() {
        return (flags & 0x2) == 0x2;
    }

    public void setUrl(String url) {
        this.url = url;
        this.extension = UrlUtils.getFileExtension(url).toLowerCase();
        // A new formatter is built on every call, and time is refreshed each time the url changes.
        this.time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis());
        // The media bit is only ever added, so it stays set after a later setUrl with a non-media
        // url.
        flags |= (UrlUtils.isMediaExtension(extension) || UrlUtils.isSpecialVideoHost(url) ? 0x2 : 0x0);
    }

}
