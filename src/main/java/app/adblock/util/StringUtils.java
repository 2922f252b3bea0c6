/*
 * Static helpers for the ad blocker: editing comma-separated lists, cutting a host down to its
 * registrable domain, downloading a file through a temporary copy, and recounting a subscription's
 * rules. Neither download nor update throws on I/O trouble: download reports failure by its return
 * value, and update leaves the rule count as it was.
 */
package app.adblock.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.adblock.rule.FilterRule;

/**
 * Helpers of the ad blocker: comma-separated selector lists, domains, and subscription downloads.
 */
public final class StringUtils {
    /**
     * Checked only against the second-to-last label; no other label ever lengthens the suffix.
     */
    private static final Set<String> SECOND_LEVELS = new HashSet<>(Arrays.asList("com", "net", "org", "gov", "edu", "ac", "co"));

    private StringUtils() {
    }

    public static String joinList(String list, String item) {
        // A null or empty list yields the item alone, so no leading comma appears; the item is not
        // checked for duplicates, and joinList("a,b", "a") gives "a,b,a".
        return list == null || list.isEmpty() ? item : list + "," + item;
    }

    /**
     * The list without the entries that equal one of the comma-separated items, in the same order.
     * Null for a null list.
     */
    public static String removeFromList(String list, String items) {
        // A null or empty items string returns the very same list object unchanged.
        if (list == null || items == null || items.isEmpty()) {
            return list;
        }
        // Matching is exact and case-sensitive with no trimming: removing "b" from "a, b" leaves
        // the list as it was, because that entry is " b".
        Set<String> removed = new HashSet<>(Arrays.asList(items.split(",")));
        StringBuilder result = new StringBuilder();
        for (String entry : list.split(",")) {
            if (!removed.contains(entry)) {
                // The comma goes only before later entries, so removing "a" from "a,b,c" gives
                // "b,c"; removing every entry gives an empty string, not null.
                result.append(result.length() == 0 ? "" : ",").append(entry);
            }
        }
        return result.toString();
    }

    /**
     * The registrable domain of a host: "m.news.example.com" gives "example.com", and
     * "example.com" itself.
     */
    public static String getParentDomain(String host) {
        String[] labels = host == null ? new String[0] : host.split("\\.");
        int n = labels.length;
        // Hosts of two labels or fewer, and a numeric last label as in an IPv4 address, come back
        // unchanged; a null host gives an empty string.
        if (n <= 2 || labels[n - 1].matches("\\d+")) {
            return host == null ? "" : host;
        }
        // A second level such as "co" in "example.co.uk" belongs to the suffix.
        int keep = SECOND_LEVELS.contains(labels[n - 2]) ? 3 : 2;
        // Example: "a.example.co.uk" has n = 4 and labels[2] = "co", so keep = 3 and the result is
        // "example.co.uk"; "m.news.example.com" keeps 2.
        return String.join(".", Arrays.asList(labels).subList(n - keep, n));
    }

    /**
     * Downloads the URL (redirects followed) into path through a temporary file, so a failed
     * download keeps the old file. True on success.
     */
    public static boolean download(String url, String path) {
        if (url == null || path == null) {
            return false;
        }
        File target = new File(path);
        File temp = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Times are in milliseconds: 15 seconds to connect and 30 seconds of waiting on a
            // read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Any status outside 200–299 returns false before the temporary file is created, so
            // the existing target is not touched.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            File dir = target.getParentFile();
            if (dir != null) {
                // Creates the target's folder when it is missing; if mkdirs fails, the failure
                // shows up as an IOException when the output stream opens.
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The rename is the only step that touches the target, and its result becomes the
            // method's result.
            return temp.renameTo(target);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads a subscription's downloaded file: its rule count (lines that are neither empty,
     * '!' comments nor the "[Adblock Plus ...]" header) and, when the entry has none, its title
     * from a "! Title:" line.
     */
    public static void update(FilterRule sub) {
        int count = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sub.getPath()), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                // substring(8) skips the eight characters of "! Title:"; a title that is already
                // set is kept, and a title line is never counted as a rule.
                if (line.startsWith("! Title:") && (sub.getTitle() == null || sub.getTitle().isEmpty())) {
                    sub.setTitle(line.substring(8).trim());
                } else if (!line.isEmpty() && !line.startsWith("!") && !line.startsWith("[")) {
                    count++;
                }
            }
        } catch (IOException | RuntimeException e) {
            // On a read error the old rule count stays, but a title found before the error has
            // already been set.
            return;
        }
        sub.setRuleCount(count);
    }
}
