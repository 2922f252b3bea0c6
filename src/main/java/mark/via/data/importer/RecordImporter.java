/*
 * Moves bookmarks between the app's DataStore and a bookmarks HTML file. importFrom buffers the
 * stream, walks it with one regular expression in document order and keeps a stack of open
 * headings to choose each link's folder. exportTo groups stored entries by folder and writes the
 * same one-level shape back, so an export reads back into the same folders.
 */
package mark.via.data.importer;

import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;
import mark.via.data.DataStore;
import mark.via.model.HistoryItem;
import mark.via.viewmodel.AppHolder;

/**
 * Reads and writes bookmarks in the common bookmarks HTML file format (a DL list with H3 folder
 * headings and A links). Folders are one level deep here: a link belongs to the nearest heading
 * above it whose list is still open.
 */
public final class RecordImporter {
    /**
     * Exactly one alternative matches each time: group 1 is a heading's text, groups 2 and 3 a
     * link's HREF and text, and neither set means a closing DL. DOTALL lets a tag span lines.
     */
    private static final Pattern TAG = Pattern.compile(
            "<H3[^>]*>(.*?)</H3>|<A\\s[^>]*?HREF\\s*=\\s*\"([^\"]*)\"[^>]*>(.*?)</A>|</DL>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private RecordImporter() {
    }

    /**
     * Adds every link of the file to the bookmarks, after the existing ones. Returns how many were
     * added; 0 when nothing could be read.
     */
    public static int importFrom(InputStream in) {
        if (in == null) {
            return 0;
        }
        StringBuilder text = new StringBuilder();
        // Buffering first means a read error returns 0 before any bookmark is added; closing the
        // reader also closes the caller's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newlines so tags split across lines still match.
                text.append(line).append('\n');
            }
        } catch (Exception e) {
            Timber.e(e);
            return 0;
        }
        DataStore store = AppHolder.getDataStore();
        List<String> folders = new ArrayList<>();
        String pending = null;
        int count = 0;
        Matcher m = TAG.matcher(text);
        // Example: <H3>News</H3><DL><p><A HREF="a">A</A></DL> pushes News, adds link a to folder
        // News, then the closing DL pops News.
        while (m.find()) {
            if (m.group(1) != null) {
                pending = unescape(m.group(1));
                folders.add(pending);
            } else if (m.group(2) != null) {
                String url = unescape(m.group(2)).trim();
                if (url.isEmpty() || url.startsWith("place:") || url.startsWith("javascript:")) {
                    continue;
                }
                // Nested headings stay stacked, so a link joins the innermost folder; links
                // outside any heading get the empty root folder.
                String folder = folders.isEmpty() ? "" : folders.get(folders.size() - 1);
                // Counts only entries for which insertBookmark returns a positive value.
                if (store.insertBookmark(new HistoryItem(url, unescape(m.group(3)).trim(), folder)) > 0) {
                    count++;
                }
            } else if (!folders.isEmpty()) {
                // The outermost list has no heading: its end leaves nothing to close.
                folders.remove(folders.size() - 1);
            }
        }
        return count;
    }

    /**
     * Writes all bookmarks, root links first, then one heading per folder. Returns 1 when the file
     * was written, 0 on failure.
     */
    public static int exportTo(OutputStream out) {
        if (out == null) {
            return 0;
        }
        Map<String, List<HistoryItem>> byFolder = new LinkedHashMap<>();
        // The root group is put first so root links are written before any folder; LinkedHashMap
        // keeps the other folders in first-seen order, and a null folder joins the root.
        byFolder.put("", new ArrayList<>());
        for (HistoryItem item : AppHolder.getDataStore().getAllEntries()) {
            String folder = item.getFolder() == null ? "" : item.getFolder();
            List<HistoryItem> list = byFolder.get(folder);
            if (list == null) {
                byFolder.put(folder, list = new ArrayList<>());
            }
            list.add(item);
        }
        // Closing the writer flushes it and closes the caller's stream; any write error returns 0.
        try (Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            w.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
                    + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n"
                    + "<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
            for (Map.Entry<String, List<HistoryItem>> e : byFolder.entrySet()) {
                boolean inFolder = !e.getKey().isEmpty();
                if (inFolder) {
                    w.write("    <DT><H3>" + Html.escapeHtml(e.getKey()) + "</H3>\n    <DL><p>\n");
                }
                for (HistoryItem item : e.getValue()) {
                    // Urls and titles are HTML-escaped, which unescape undoes on import; a null
                    // title is written as empty text.
                    w.write((inFolder ? "        " : "    ") + "<DT><A HREF=\"" + Html.escapeHtml(item.getUrl())
                            + "\">" + Html.escapeHtml(item.getTitle() == null ? "" : item.getTitle()) + "</A>\n");
                }
                if (inFolder) {
                    w.write("    </DL><p>\n");
                }
            }
            w.write("</DL><p>\n");
            return 1;
        } catch (Exception e) {
            Timber.e(e);
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    private static String unescape(String html) {
        return Html.fromHtml(html).toString();
    }
}
