/*
 * Turns one request-filter line into a rule and matches requests against it. parse strips the "@@"
 * prefix and the options after '$', then either compiles a /regex/ or rewrites the pattern so that
 * glob can match it from a single start position. matches checks the type bits, the third-party
 * option and the domains first, and only then the URL. getKeywords and getWords split patterns and
 * URLs into the same kind of words, so a store can find a rule by any word of a URL. Request works
 * out the lower-case URL and the page facts once, so many rules can share them.
 */
package app.adblock.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.adblock.util.StringUtils;
import app.browser.util.UrlUtils;

/**
 * A request rule in Adblock Plus syntax, which is also the answer of a match: "@@" rules allow,
 * the others block. Supported: "/regex/", patterns with '*', '^', "||", '|' anchors, and the
 * options of the request types (also "~type"), third-party, domain=, match-case and, on "@@"
 * rules, document, elemhide, generichide and genericblock. A rule with any other option is not
 * parsed.
 */
public class MatchResult {
    /**
     * Each type is one bit, so a rule's types and a request's mask combine with &; the bits above
     * POPUP are the page-level ones, allowed only on "@@" rules.
     */
    public static final int SCRIPT = 1, IMAGE = 1 << 1, STYLESHEET = 1 << 2, OBJECT = 1 << 3,
            XMLHTTPREQUEST = 1 << 4, SUBDOCUMENT = 1 << 5, MEDIA = 1 << 6, FONT = 1 << 7,
            WEBSOCKET = 1 << 8, PING = 1 << 9, OTHER = 1 << 10, POPUP = 1 << 11, DOCUMENT = 1 << 12,
            ELEMHIDE = 1 << 13, GENERICHIDE = 1 << 14, GENERICBLOCK = 1 << 15;
    /**
     * The option names of the type bits, in bit order.
     */
    private static final List<String> TYPES = List.of("script", "image", "stylesheet", "object",
            "xmlhttprequest", "subdocument", "media", "font", "websocket", "ping", "other", "popup",
            "document", "elemhide", "generichide", "genericblock");
    /**
     * Every type but popup and the page-level ones: what a rule without type options applies to.
     */
    private static final int DEFAULT_TYPES = POPUP - 1;
    /**
     * The text after the last '$' counts as options only when it is a comma list of names with
     * optional "=value"; "ads.js$script,third-party" has options, while in "/a$b/c" the "b/c"
     * fails the check and the '$' stays part of the pattern.
     */
    private static final Pattern OPTIONS = Pattern.compile("~?[\\w-]+(=[^,]*)?(,~?[\\w-]+(=[^,]*)?)*");

    private final String raw;
    private final boolean allowed;
    /**
     * The pattern with its anchors turned into '*' where it is open, lower case unless match-case.
     */
    private String pattern;
    private Pattern regex;
    /**
     * Set by "||"; matches then tries the pattern at every label start of the host instead of at
     * position 0.
     */
    private boolean hostAnchor;
    private boolean matchCase;
    private int types = DEFAULT_TYPES;
    /**
     * 1: third-party requests only, -1: first-party only, 0: both.
     */
    private int thirdParty;
    /**
     * Null until a domain= entry is added, which is what isGeneric tests; add creates both lists
     * on first use.
     */
    private List<String> domains;
    private List<String> excludedDomains;

    private MatchResult(String raw, boolean allowed) {
        this.raw = raw;
        this.allowed = allowed;
    }

    /**
     * The rule of a line, or null when the line is no request rule this parser supports.
     */
    public static MatchResult parse(String line) {
        // The trimmed line, "@@" included, is kept as raw and is the identity that equals and
        // hashCode use.
        String text = line.trim();
        MatchResult rule = new MatchResult(text, text.startsWith("@@"));
        text = rule.allowed ? text.substring(2) : text;
        int dollar = text.lastIndexOf('$');
        boolean hasOptions = dollar >= 0 && OPTIONS.matcher(text.substring(dollar + 1)).matches();
        if (hasOptions) {
            // A well-formed option list that holds an unknown or misplaced option drops the whole
            // rule, instead of applying part of it.
            if (!rule.parseOptions(text.substring(dollar + 1))) {
                return null;
            }
            text = text.substring(0, dollar);
        }
        // The regex is compiled after the options so that match-case is already known; "//" is too
        // short to count as a regex.
        if (text.length() > 2 && text.startsWith("/") && text.endsWith("/")) {
            try {
                rule.regex = Pattern.compile(text.substring(1, text.length() - 1), rule.matchCase ? 0 : Pattern.CASE_INSENSITIVE);
                return rule;
            } catch (PatternSyntaxException e) {
                return null;
            }
        }
        // A pattern that is empty or only '*' would match every URL, so it is kept only when
        // options narrow it, e.g. "*$domain=a.com".
        if (!hasOptions && text.replace("*", "").isEmpty()) {
            return null;
        }
        if (text.startsWith("||")) {
            rule.hostAnchor = true;
            text = text.substring(2);
        } else {
            // Without a start anchor a '*' is put in front so the pattern may start anywhere;
            // "|http:" keeps its start fixed.
            text = text.startsWith("|") ? text.substring(1) : "*" + text;
        }
        // A trailing '|' fixes the end, else a '*' is added: "ad" becomes "*ad*", and
        // "||ads.example^" becomes "ads.example^*" with hostAnchor set. Runs of '*' are then
        // folded into one, which keeps glob's backtracking short.
        text = text.endsWith("|") ? text.substring(0, text.length() - 1) : text + "*";
        text = text.replaceAll("\\*+", "*");
        // Lower-casing here pairs with Request.lowerUrl, which matches uses unless match-case is
        // set.
        rule.pattern = rule.matchCase ? text : text.toLowerCase(Locale.ROOT);
        return rule;
    }

    private boolean parseOptions(String options) {
        int include = 0;
        int exclude = 0;
        for (String option : options.split(",")) {
            boolean negated = option.startsWith("~");
            String name = (negated ? option.substring(1) : option).toLowerCase(Locale.ROOT);
            int type = TYPES.indexOf(name);
            if (type >= 0) {
                // The page-level options only make sense on exceptions.
                if ((1 << type) > POPUP && (!allowed || negated)) {
                    return false;
                }
                if (negated) {
                    exclude |= 1 << type;
                } else {
                    include |= 1 << type;
                }
            } else if (name.equals("third-party")) {
                // Negation is honoured here: "~third-party" means first-party only.
                thirdParty = negated ? -1 : 1;
            } else if (name.equals("match-case") && !negated) {
                matchCase = true;
            } else if (name.startsWith("domain=") && !negated) {
                // The name was lower-cased above, so these domains compare with the lower-case
                // page host; '~' entries go to the excluded list and empty ones are skipped.
                for (String domain : name.substring(7).split("\\|")) {
                    if (domain.startsWith("~")) {
                        excludedDomains = add(excludedDomains, domain.substring(1));
                    } else if (!domain.isEmpty()) {
                        domains = add(domains, domain);
                    }
                }
            } else {
                return false;
            }
        }
        // Included types replace the default set and excluded ones are taken away: "~image" gives
        // the default set without IMAGE, while "script,~script" gives 0, and the rule is dropped.
        types = (include != 0 ? include : DEFAULT_TYPES) & ~exclude;
        return types != 0;
    }

    private static List<String> add(List<String> list, String item) {
        List<String> result = list == null ? new ArrayList<>() : list;
        result.add(item);
        return result;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getRaw() {
        return raw;
    }

    /**
     * True when the rule is not limited to some sites (what "genericblock" turns off).
     */
    public boolean isGeneric() {
        return domains == null;
    }

    /**
     * Whether the rule applies to a request of one of the types in typeMask.
     */
    public boolean matches(Request request, int typeMask) {
        // The cheap checks come first. Any shared bit is enough, so a rule with DOCUMENT matches a
        // mask of DOCUMENT|ELEMHIDE.
        if ((types & typeMask) == 0 || (thirdParty != 0 && (thirdParty > 0) != request.thirdParty)
                || !matchesDomain(request.pageHost)) {
            return false;
        }
        if (regex != null) {
            // find rather than matches, so the regex may hit anywhere in the URL.
            return regex.matcher(request.url).find();
        }
        String url = matchCase ? request.url : request.lowerUrl;
        if (!hostAnchor) {
            return glob(url, 0);
        }
        // "||" matches at the start of the host or of any of its subdomains.
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        for (int i = start; i < url.length() && "/:?#".indexOf(url.charAt(i)) < 0; i++) {
            if ((i == start || url.charAt(i - 1) == '.') && glob(url, i)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesDomain(String host) {
        // With no page host, only rules without domain= apply, and the excluded domains play no
        // part.
        if (host == null || host.isEmpty()) {
            return domains == null;
        }
        // An excluded domain wins over an included one. A domain covers itself and its subdomains:
        // "b.a.com" is under "a.com", but "xa.com" is not.
        return !isDomainOf(host, excludedDomains) && (domains == null || isDomainOf(host, domains));
    }

    private static boolean isDomainOf(String host, List<String> list) {
        if (list != null) {
            for (String domain : list) {
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches the pattern against the whole rest of the text from start: '*' takes any run of
     * characters, '^' one separator or the end of the text.
     */
    private boolean glob(String text, int start) {
        // The match is greedy, with backtracking to the last '*': on a mismatch that star takes
        // one more character. For "*ad*" on "bad", 'a' fails against 'b', so the star takes 'b';
        // then 'a' and 'd' match, and the trailing '*' matches nothing, which gives true.
        int p = 0;
        int t = start;
        int starP = -1;
        int starT = -1;
        while (t < text.length()) {
            // 0 stands for "past the pattern", so leftover text falls through to the backtrack
            // branch or fails.
            char c = p < pattern.length() ? pattern.charAt(p) : 0;
            if (c == '*') {
                starP = p++;
                starT = t;
            } else if (p < pattern.length() && (c == '^' ? isSeparator(text.charAt(t)) : c == text.charAt(t))) {
                p++;
                t++;
            } else if (starP >= 0) {
                p = starP + 1;
                t = ++starT;
            } else {
                return false;
            }
        }
        // Once the text is used up, trailing '*' and '^' may match nothing, '^' standing for the
        // end of the text.
        while (p < pattern.length() && (pattern.charAt(p) == '*' || pattern.charAt(p) == '^')) {
            p++;
        }
        return p == pattern.length();
    }

    static boolean isSeparator(char c) {
        // Separators are the ASCII characters that are not letters or digits, except "_-.%": '/',
        // '?', '&' and ':' count, while non-ASCII characters never do.
        return c < 0x80 && !Character.isLetterOrDigit(c) && "_-.%".indexOf(c) < 0;
    }

    private static boolean isKeywordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '%';
    }

    /**
     * The words of three or more letters, digits or '%' that every matching URL holds as a whole
     * word (not next to a wildcard). A store indexes the rule by one of them.
     */
    public List<String> getKeywords() {
        // A regex rule has no pattern and so gives no keywords.
        return words(pattern == null ? "" : pattern.toLowerCase(Locale.ROOT), true);
    }

    /**
     * The words of a lower-case URL, as getKeywords finds them in a pattern.
     */
    public static List<String> getWords(String lowerUrl) {
        return words(lowerUrl, false);
    }

    private static List<String> words(String text, boolean notByWildcard) {
        List<String> words = new ArrayList<>();
        // j stops at the first character that is not part of a word, and i = j + 1 skips that
        // character.
        for (int i = 0, j; i < text.length(); i = j + 1) {
            j = i;
            while (j < text.length() && isKeywordChar(text.charAt(j))) {
                j++;
            }
            if (j - i >= 3 && (!notByWildcard || ((i == 0 || text.charAt(i - 1) != '*')
                    && (j == text.length() || text.charAt(j) != '*')))) {
                words.add(text.substring(i, j));
            }
        }
        return words;
    }

    @Override
    public boolean equals(Object o) {
        // Two rules are equal when their trimmed lines are equal, so the same line from two lists
        // counts once in a set.
        return o instanceof MatchResult && raw.equals(((MatchResult) o).raw);
    }

    @Override
    public int hashCode() {
        return raw.hashCode();
    }

    @Override
    public String toString() {
        return raw;
    }

    /**
     * A URL to match, with what the options look at: the page's host and whether the request
     * goes to another site than the page.
     */
    public static class Request {
        final String url;
        final String lowerUrl;
        final String pageHost;
        final boolean thirdParty;

        public Request(String url, String pageUrl) {
            this.url = url;
            this.lowerUrl = url.toLowerCase(Locale.ROOT);
            // The page host is lower-cased once here, because domain options are compared with
            // lower-case names.
            this.pageHost = UrlUtils.getHost(pageUrl, false).toLowerCase(Locale.ROOT);
            // A request is third-party when its host and the page host have different
            // StringUtils.getParentDomain values; with no page host it never is.
            this.thirdParty = !pageHost.isEmpty()
                    && !StringUtils.getParentDomain(UrlUtils.getHost(url, false).toLowerCase(Locale.ROOT)).equals(StringUtils.getParentDomain(pageHost));
        }

        public String getLowerUrl() {
            return lowerUrl;
        }
    }
}
