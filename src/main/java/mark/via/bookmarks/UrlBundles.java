/*
 * Converts a list of UrlItem entries to and from a Bundle that holds two parallel arrays, URLs
 * under "urls" and where values under "wheres", so fromBundle reads back what toBundle stored.
 */
package mark.via.bookmarks;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UrlBundles {
    public static List<UrlItem> fromBundle(Bundle b) {
        if (b == null || !b.containsKey("urls"))
            return null;

        String[] urls = b.getStringArray("urls");
        int[] titles = b.getIntArray("wheres");

        List<UrlItem> L = new ArrayList<>();
        // Empty URLs are skipped. A missing or short "wheres" array gives where value 2: three
        // URLs with two where values makes the third entry 2.
        for (int i = 0; i < urls.length; i++)
            if (!urls[i].isEmpty())
                L.add(new UrlItem(urls[i], titles == null || i >= titles.length ? 2 : titles[i]));

        return L;
    }

    public static Bundle toBundle(List<UrlItem> L) {
        // A null or empty list gives a null Bundle, and fromBundle also returns null for a null
        // Bundle.
        if (L == null || L.isEmpty())
            return null;

        Bundle b = new Bundle();

        int n = L.size();
        String[] urls = new String[n];
        int[] titles = new int[n];

        for (int i = 0; i < n; i++) {
            UrlItem item = L.get(i);
            urls[i] = item.getUrl();
            titles[i] = item.getWhere();
        }

        b.putStringArray("urls", urls);
        b.putIntArray("wheres", titles);
        return b;
    }
}
