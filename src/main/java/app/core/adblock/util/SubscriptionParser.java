/*
 * Turns the tab-separated list file into new FilterRule entries for one language plus the "*"
 * lines, giving each entry a fresh random file path beside the list file.
 */
package app.core.adblock.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.adblock.rule.FilterRule;
import mark.via.util.FileUtils;

/**
 * Reads the file of filter lists one can subscribe to. Each line holds a language ("*" for
 * every language), a title and a URL, separated by tabs; '#' starts a comment line.
 */
public final class SubscriptionParser {
    private SubscriptionParser() {
    }

    /**
     * The lists for the language and for every language, each with a new file next to the list
     * file to be downloaded into. Empty when the file is missing.
     */
    public static List<FilterRule> parse(String filePath, String language) {
        List<FilterRule> result = new ArrayList<>();
        File dir = new File(filePath).getParentFile();
        for (String line : FileUtils.readLines(filePath)) {
            String[] parts = line.split("\t");
            // Lines with fewer than three tab-separated fields are skipped, and the language match
            // ignores case, so "DE" selects "de" lines.
            if (line.startsWith("#") || parts.length < 3 || !(parts[0].equals("*") || parts[0].equalsIgnoreCase(language))) {
                continue;
            }
            FilterRule rule = new FilterRule(parts[2].trim());
            rule.setTitle(parts[1].trim());
            // A new UUID name is made on every call, so parsing the same file twice gives the same
            // lists different paths.
            rule.setPath(new File(dir, UUID.randomUUID() + ".txt").getPath());
            result.add(rule);
        }
        return result;
    }
}
