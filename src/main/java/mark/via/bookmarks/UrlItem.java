/*
 * Pairs a URL with where it should open and gives URL-only equality, so items can be kept in sets
 * and maps keyed by address.
 */
package mark.via.bookmarks;

/**
 * A URL to open and where: 0 the current tab, 1 a new tab, 2 a background tab. Two items are equal
 * when their URLs are, so a list holds each URL once.
 */
public class UrlItem {
    private final String url;
    private int where;

    public UrlItem(String url, int where) {
        this.url = url;
        this.where = where;
    }

    public String getUrl() {
        return url;
    }

    public int getWhere() {
        return where;
    }

    /**
     * Only the mode changes: equals and hashCode still use the url alone, so changing the mode of
     * an item stored in a set or map does not move it.
     */
    public void setMode(int where) {
        this.where = where;
    }

    @Override
    public boolean equals(Object o) {
        // For example, ("a", 0) and ("a", 2) are equal, and a set that already holds the first
        // keeps it when the second is added.
        return o instanceof UrlItem && url.equals(((UrlItem) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
