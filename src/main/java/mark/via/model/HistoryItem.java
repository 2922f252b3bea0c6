package mark.via.model;

import android.text.TextUtils;

public class HistoryItem implements Comparable<HistoryItem> {

    private String url = "", title = "", folder = "";
    /**
     * order starts at -1 so entries built without an explicit order can be told apart from
     * position 0.
     */
    private int id = 0, type = 0, order = -1;
    private long date = 0;

    public HistoryItem() {
    }

    public HistoryItem(int id, String url, String title, int type) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.type = type;
    }

    public HistoryItem(int id, String url, String title, long date) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.date = date;
    }

    public HistoryItem(int id, String url, String title, long date, int type) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.date = date;
        this.type = type;
    }

    public HistoryItem(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public HistoryItem(String url, String title, String folder) {
        this.url = url;
        this.title = title;
        this.folder = folder;
    }

    public HistoryItem(String url, String title, String folder, int order) {
        this.url = url;
        this.title = title;
        this.folder = folder;
        this.order = order;
    }

    @Override
    public int compareTo(HistoryItem other) {
        // Uses String ordering on the raw title, so it is case-sensitive and needs a non-null
        // title on both sides.
        return title.compareTo(other.title);
    }

    public String getFolder() {
        return folder;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o==null || HistoryItem.class!=o.getClass()) return false;

        HistoryItem item = (HistoryItem) o;
        // Two items with the same id, type, title and url are equal even if their folder, order or
        // date differ.
        return id == item.id && type == item.type
                && title.equals(item.title)
                && url.equals(item.url);
    }

    public int getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal items hash alike; for example, id 1 with
        // empty url and title and type 0 gives 31*31*31 = 29791.
        int hash = id;
        hash = 31*hash + url.hashCode();
        hash = 31*hash + title.hashCode();
        hash = 31*hash + type;
        return hash;
    }

    public long getDate() {
        return date;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public boolean isFolder() {
        // Null-safe, unlike the raw field: a null url is simply not a folder.
        return url != null && url.startsWith("folder://");
    }

    public boolean isUrlEmpty() {
        // True for both null and "", whereas getUrl would report either as "".
        return TextUtils.isEmpty(url);
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "HistoryItem{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", folder='" + folder + '\'' +
                ", order=" + order +
                '}';
    }
}
