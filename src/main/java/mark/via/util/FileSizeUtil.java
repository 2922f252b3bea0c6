/*
 * Static helpers that share no state: network status, parsing of search URLs and add-on JSON, hex
 * digests and byte counts, a short view animation, and intents and clean-up for browsing. Only
 * clearData does any work off the calling thread, by queuing the history deletion on
 * BackgroundTaskRunner.
 */
package mark.via.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import mark.via.model.AddonItem;
import mark.via.viewmodel.AppHolder;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileSizeUtil {
    private FileSizeUtil() {
    }

    /**
     * 0 when there is no connection, 2 on mobile data, 1 on any other network.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Wi-Fi, Ethernet, VPN and every other non-mobile type report 1.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
    }

    /**
     * The search words when url is a search made with searchUrl (the query is appended to it, or
     * stands where it holds "%@"), else null. The words are URL-decoded; a following parameter or
     * fragment is not part of them.
     */
    public static String extractQuery(String url, String searchUrl) {
        if (url == null || searchUrl == null || searchUrl.isEmpty()) {
            return null;
        }
        // Without "%@" the whole searchUrl is the prefix. With it, only the part before the mark
        // is, and anything after the mark is ignored.
        int mark = searchUrl.indexOf("%@");
        String prefix = mark < 0 ? searchUrl : searchUrl.substring(0, mark);
        // An empty prefix would match every URL, so it is refused.
        if (prefix.isEmpty() || !url.startsWith(prefix)) {
            return null;
        }
        String rest = url.substring(prefix.length());
        int end = rest.length();
        // The words end at the first '&' or '#', whichever comes first. With a searchUrl ending
        // "?q=%@" and a url that continues "a%20b&x=1#top" after the prefix, rest becomes "a%20b",
        // which decodes to "a b".
        for (char c : new char[]{'&', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        rest = rest.substring(0, end);
        if (rest.isEmpty()) {
            return null;
        }
        try {
            // URLDecoder also turns '+' into a space. A bad escape such as a lone '%' throws
            // IllegalArgumentException, and the undecoded text is returned instead.
            return URLDecoder.decode(rest, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return rest;
        }
    }

    /**
     * Shows that a panel's content changed: it fades in from a short slide, upwards for a panel
     * at the bottom and downwards for one at the top.
     */
    public static void animateSwitch(View view, boolean bottom) {
        if (view == null) {
            return;
        }
        // 24 dp converted to pixels, e.g. 48 px at density 2. A positive offset starts the view
        // lower, so a bottom panel slides up into place.
        float distance = 24 * view.getResources().getDisplayMetrics().density;
        view.setAlpha(0f);
        view.setTranslationY(bottom ? distance : -distance);
        view.animate().alpha(1f).translationY(0f).setDuration(200).start();
    }

    /**
     * The add-on a page describes in JSON (AddonItem.fromJson's keys, with "id" standing for
     * "oid"), or null unless it is a valid add-on with an id.
     */
    public static AddonItem findAddon(String extra) {
        try {
            JSONObject json = new JSONObject(extra);
            // An existing "oid" is kept. Otherwise "id" is copied into it, and a missing "id"
            // becomes 0 through optInt.
            if (!json.has("oid")) {
                json.put("oid", json.optInt("id"));
            }
            AddonItem item = AddonItem.fromJson(json);
            return item.isValid() && item.getOid() > 0 ? item : null;
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Opens the URL in a new tab of this browser.
     */
    public static void openUrl(Context context, String url) {
        // setPackage limits the intent to this app's own activities, so no other browser is
        // offered.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(context.getPackageName()));
    }

    /**
     * The MD5 digest of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte gives two digits, high nibble first, and the masks undo sign
                // extension: byte 0xAF (-81) gives 10 and 15, written "af".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A byte count for people: "512 B", "1.5 KB", "20.3 MB", "1.2 GB".
     */
    public static String format(long bytes) {
        // Counts under 1024 are shown as a whole number; negative counts also land here, e.g. "-5
        // B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the value drops under 1024 or the unit reaches TB. 1536 bytes
        // gives 1.5 KB, and 2 × 1024^5 bytes stops at TB as 2048.0 TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // The default locale chooses the decimal mark, so some devices show "1,5 KB".
        return String.format(java.util.Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /**
     * Clears the browsing data: cookies, the pages' stored data and the history.
     */
    public static void clearData(Context context) {
        // Cookies and web storage are cleared on the calling thread, but the history is cleared on
        // the serial background queue, so it may still exist when this method returns.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        android.webkit.WebStorage.getInstance().deleteAllData();
        BackgroundTaskRunner.execute(() -> AppHolder.getDataStore().clearHistory());
    }
}
