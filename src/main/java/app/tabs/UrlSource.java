/*
 * Supplies the URL a TabManager starts from; null means no page is opened.
 */
package app.tabs;

public interface UrlSource {

    public String getUrl();
}
