/*
 * Derives a display name for a user script and builds a stub script that loads a remote one.
 * parseScriptName reads a leading block comment or a userscript metadata header, falling back to
 * the script's opening text, and buildUserScript writes such a header for a network URL.
 */
package mark.via.util;

import android.webkit.URLUtil;

import timber.log.Timber;

import java.util.Scanner;

public class UserScriptUtils {

    public static String parseScriptName(String script) {
        String name = "";
        // Null or blank input gives "".
        if (script != null && (script = script.trim()).length() > 0) {
            if (script.startsWith("/*")) {
                int idx = script.indexOf("*/");
                if (idx > 0) {
                    script = script.substring(0, idx + 2);
                }
                int start = -1;
                String[] names = new String[] { "name:", "title:", "name ", "title " };

                int i = 0;
                // Keys are tried in this order, so "name:" wins over an earlier "title:", and the
                // first occurrence counts even inside a longer word.
                while (start < 0 && i < 4) {
                    start = script.indexOf(names[i]);
                    if (start >= 0) {
                        start += names[i].length();
                    }
                    i++;
                }
                start = Math.max(2, start);
                int end = script.indexOf("\n", start);
                // With no line break the name runs to the closing "*/", or to the end when the
                // comment is never closed.
                end = end < 0 ? script.length() - (idx > 1 ? 2 : 0) : end;
                name = script.substring(start, end);
            } else {
                try (Scanner scanner = new Scanner(script)) {
                    String line;
                    int idx;
                    boolean start = false;
                    while (scanner.hasNextLine()) {
                        line = scanner.nextLine().trim();
                        if (line.isEmpty()) {
                            continue;
                        }
                        if (line.startsWith("//")) {
                            // Header markers must match exactly after trimming; @name lines before
                            // the opening marker are ignored.
                            if ("// ==UserScript==".equals(line)) {
                                start = true;
                            } else if (start && (idx = line.indexOf("@name")) > 0
                                    && (line.length() == idx + 5 || Character.isWhitespace(line.charAt(idx + 5)))) {
                                // @name must follow other text and be followed by whitespace or
                                // line end, so "@namespace" is skipped; "// @name   Foo" gives
                                // "Foo".
                                return line.substring(idx + 5).trim();
                            }
                            if ("// ==/UserScript==".equals(line)) {
                                break;
                            }
                        } else {
                            // The first non-comment line ends the scan, inside the header or not.
                            break;
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }
                // With no name found, up to 128 leading characters are used, line feeds turned
                // into spaces.
                name = script.length() > 128 ? script.substring(0, 128) : script;
                name = name.replace("\n", " ");
            }
        }
        return name.trim();
    }

    public static String buildUserScript(String sourceUrl) {
        // Anything but an http or https URL gives an empty script.
        if (!URLUtil.isNetworkUrl(sourceUrl)) {
            return "";
        }
        String name = "New Userscript";
        String source = sourceUrl;
        int idx = sourceUrl.indexOf('-');
        int lastIdx = sourceUrl.lastIndexOf("greasyfork.org/scripts/");
        // Only URLs with a dash after the scripts path are parsed: the name is the last path
        // segment minus its final 8 characters, passed through TextUtils2.decode, and source stops
        // before the first dash; ".../scripts/123-foo/code/foo.user.js" gives name "foo" and
        // source ".../scripts/123".
        if (lastIdx >= 0 && idx > lastIdx) {
            int start = sourceUrl.lastIndexOf('/') + 1;
            int end = sourceUrl.length() - 8;
            Timber.d(sourceUrl.substring(start, end));
            name = TextUtils2.decode(sourceUrl.substring(start, end));
            source = sourceUrl.substring(0, idx);
        }

        // The stub appends a script element with the full URL as src to the page head; all three
        // values are inserted as-is.
        return String.format("// ==UserScript==\n" +
                "// @name         %s\n" +
                "// @source       %s\n" +
                "// ==/UserScript==\n\n" +
                "(function() {\n" +
                "    'use strict';\n\n" +
                "    var d=document;\n" +
                "    var s=d.createElement('script');\n" +
                "    s.setAttribute('src', '%s');\n" +
                "    d.head.appendChild(s);\n" +
                "})();", name, source, sourceUrl);
    }

}
