/*
 * Classifies a URL as one of the app's own pages by prefix: about: pages, bundled assets and
 * anything under the app's files directory.
 */
package mark.via.data.page;

import android.content.Context;

/**
 * Tells the app's own pages apart from web pages: blank and about: pages, the bundled assets and
 * the files the app writes itself (the generated home page in the files directory).
 */
public final class PageUrls {
    private PageUrls() {
    }

    /**
     * True for a URL the app shows itself; such a page has no address worth editing, saving or
     * searching from. Null and empty URLs count as internal too.
     */
    public static boolean isInternalPage(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return true;
        }
        return url.startsWith("about:")
                || url.startsWith("file:///android_asset/")
                || url.startsWith("file://" + context.getFilesDir().getAbsolutePath());
    }
}
