/*
 * Pure string helpers with no Android state, plus the id of the kit's empty-list icon.
 */
package app.resources;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;

public final class ViewDefaults {
    private ViewDefaults() {
    }

    /**
     * The icon of an empty list.
     */
    public static int placeholderIcon() {
        return R.drawable.kit_placeholder;
    }

    /**
     * The text cut to at most max characters; null gives "".
     */
    public static String truncate(String text, int max) {
        if (text == null) {
            return "";
        }
        // For example, "hello" with 3 gives "hel"; a text no longer than max is returned as it is.
        return text.length() <= max ? text : text.substring(0, max);
    }

    /**
     * The parts of text between separators, trimmed; empty parts are left out.
     */
    public static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // The <= lets one last pass run past the final separator to pick up the trailing part. "a,
        // b,,c" gives a, b and c, while "" and "," give an empty list.
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) end = text.length();
            String part = text.substring(start, end).trim();
            if (!part.isEmpty()) parts.add(part);
            start = end + 1;
        }
        return parts;
    }
}
