/*
 * A mutable record of one subscription that round-trips through a single tab-separated line.
 * serialize writes five fields, and deserialize reads them back with defaults for any that are
 * missing. copy gives an independent record, so callers can edit an entry without touching a list
 * they share. Equality and the hash both go by the URL with case ignored, so the same subscription
 * typed in another case is found as a duplicate.
 */
package app.adblock.rule;

/**
 * One filter-list subscription: where it is downloaded from, the local file it is kept in, whether
 * its rules apply, and what the last download held (title, rule count). Two entries are the same
 * subscription when their URLs are equal, ignoring case.
 */
public class FilterRule {
    private String url;
    private String title;
    private String path;
    private boolean enabled = true;
    /**
     * The count stored with the last download; this class only keeps it and writes it back.
     */
    private int ruleCount;

    public FilterRule() {
    }

    public FilterRule(String url) {
        this.url = url;
    }

    /**
     * Every field is a String or a primitive, so a field-by-field copy shares nothing that can
     * change.
     */
    public FilterRule copy() {
        FilterRule copy = new FilterRule(url);
        copy.title = title;
        copy.path = path;
        copy.enabled = enabled;
        copy.ruleCount = ruleCount;
        return copy;
    }

    /**
     * One line: the URL, then the enabled flag, the rule count, the path and the title, separated
     * by tabs.
     */
    public String serialize() {
        // Only path and title pass through clean, so those two cannot add fields or lines; a null
        // one is written as empty text, which deserialize reads back as null.
        return url + "\t" + (enabled ? 1 : 0) + "\t" + ruleCount + "\t" + clean(path) + "\t" + clean(title);
    }

    private static String clean(String text) {
        return text == null ? "" : text.replaceAll("[\t\r\n]", " ");
    }

    /**
     * Null for a blank line or one that does not start with a URL; missing fields keep their
     * defaults, so a bare URL gives an enabled entry with no file yet.
     */
    public static FilterRule deserialize(String line) {
        // The limit -1 keeps trailing empty fields, so "url\t1\t5\t\t" still gives five parts; a
        // line of only whitespace gives one empty part and fails the "://" check.
        String[] parts = line == null ? new String[0] : line.trim().split("\t", -1);
        if (parts.length == 0 || !parts[0].contains("://")) {
            return null;
        }
        FilterRule rule = new FilterRule(parts[0]);
        try {
            // Any second field other than "0" counts as enabled, and a line without one is
            // enabled.
            rule.enabled = parts.length < 2 || !"0".equals(parts[1]);
            rule.ruleCount = parts.length < 3 ? 0 : Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        rule.path = parts.length < 4 || parts[3].isEmpty() ? null : parts[3];
        rule.title = parts.length < 5 || parts[4].isEmpty() ? null : parts[4];
        return rule;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRuleCount() {
        return ruleCount;
    }

    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    @Override
    public boolean equals(Object o) {
        // An entry without a URL is equal to no entry, itself included.
        return o instanceof FilterRule && url != null && url.equalsIgnoreCase(((FilterRule) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.toLowerCase(java.util.Locale.ROOT).hashCode();
    }
}
