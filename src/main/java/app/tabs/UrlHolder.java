package app.tabs;

/**
 * A UrlSource with a fixed URL; TabManager's constructor opens a page for it when the URL is not
 * null.
 */
public class UrlHolder implements UrlSource {
    private final String url;

    public UrlHolder(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }
}
