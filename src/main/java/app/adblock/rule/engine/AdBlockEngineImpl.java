/*
 * The custom rules and the subscription list are kept under the object's lock and written through
 * RuleListSource on each edit. After every change a rebuild is queued, which snapshots both, reads
 * every line into a fresh Rules and publishes it through a volatile field. Matching and hiding
 * read that field once and never take the lock, so they cannot wait on an edit or a rebuild. Page
 * exceptions held in the KeywordRequestStore decide whether the hiding CSS for a host is built
 * from both MemoryFilterStores, from the site-specific one only, or not at all.
 */
package app.adblock.rule.engine;

import android.webkit.WebResourceRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.adblock.rule.FilterRule;
import app.adblock.rule.HidingRule;
import app.adblock.rule.MatchResult;
import app.adblock.rule.engine.context.AndroidContextSource;
import app.adblock.rule.engine.storage.RuleListSource;
import app.adblock.rule.engine.update.SubscriptionSource;
import app.adblock.store.KeywordRequestStore;
import app.adblock.store.MemoryFilterStore;
import app.browser.util.UrlUtils;
import mark.via.util.BackgroundTaskRunner;
import timber.log.Timber;

/**
 * The engine over Adblock Plus filter lists: the custom rules plus every enabled subscription's
 * file. The rules are parsed into new stores on the background runner after each change, then
 * swapped in whole, so the WebView threads that match requests only ever read finished stores.
 */
public class AdBlockEngineImpl implements AdBlockEngine {
    /**
     * Domains, the separator ("##", "#@#", or the unsupported "#?#", "#$#", "#%#"), the selector.
     */
    private static final Pattern HIDING = Pattern.compile("^([^/*|@\"!]*?)#([@?$%])?#(.+)$");
    /**
     * Procedural and scripting forms of other blockers, which are no CSS.
     */
    private static final List<String> NOT_CSS = Arrays.asList(":-abp-", ":has-text(", ":contains(",
            ":xpath(", ":upward(", ":remove(", ":style(", ":matches-css", "+js(");

    private final AndroidContextSource context;
    private final RuleListSource lists;
    private final List<String> customRules;
    /**
     * Replaced whole by setSubscriptions and changed in place by importSubscriptions; always read
     * and written under the lock.
     */
    private List<FilterRule> subscriptions;
    /**
     * The subscriptions as last set, with their files' times, to tell a real change.
     */
    private String subscriptionState;
    /**
     * Volatile so the matching threads see a switch without taking the lock.
     */
    private volatile boolean enabled;
    /**
     * Starts empty, so nothing is matched or hidden until the first rebuild finishes.
     */
    private volatile Rules rules = new Rules();
    /**
     * True from the moment a rebuild is queued until its task starts.
     */
    private final AtomicBoolean rebuildQueued = new AtomicBoolean();

    public AdBlockEngineImpl(AndroidContextSource context, RuleListSource lists, SubscriptionSource source, boolean isEnabled) {
        this.context = context;
        this.lists = lists;
        this.enabled = isEnabled;
        this.customRules = lists.readCustomRules();
        this.subscriptions = lists.readSubscriptions();
        // The state of the loaded list, so that setting the same entries again right away counts
        // as no change.
        this.subscriptionState = stateOf(subscriptions);
        source.refresh(context.getListFile());
        // This first rebuild loads the stored rules in the background.
        scheduleRebuild();
    }

    @Override
    public void addException(String hostname) {
        // "example.com" becomes "@@||example.com^$document", a custom rule with the DOCUMENT bit
        // that getHidingCss checks; it is kept even when the same exception is already there.
        addCustomFilter("@@||" + hostname + "^$document");
    }

    @Override
    public Object findRule(String ruleRaw) {
        String text = ruleRaw == null ? "" : ruleRaw.trim();
        synchronized (this) {
            // Custom rules are checked under the lock, so one is found even before a rebuild has
            // taken it in; the result is the trimmed text, not a rule object.
            if (customRules.contains(text)) {
                return text;
            }
        }
        // The built set holds only the lines of the last finished rebuild that parsed as supported
        // rules, from the custom list or an enabled file.
        return rules.raw.contains(text) ? text : null;
    }

    @Override
    public synchronized String getCustomRules() {
        return String.join("\n", customRules);
    }

    @Override
    public boolean setCustomRules(String text) {
        synchronized (this) {
            customRules.clear();
            // Blank lines are dropped and the others trimmed; duplicates stay, and the method
            // always reports a change.
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) {
                    customRules.add(line.trim());
                }
            }
            // Written under the lock, so the stored file matches the list as it is now.
            lists.writeCustomRules(customRules);
        }
        // Scheduled outside the lock; the rebuild takes the lock itself to snapshot.
        scheduleRebuild();
        return true;
    }

    @Override
    public void addCustomFilter(String ruleRaw) {
        synchronized (this) {
            // No duplicate check, so the same rule may be added twice, and removeCustomFilter then
            // takes out one copy.
            customRules.add(ruleRaw.trim());
            lists.writeCustomRules(customRules);
        }
        scheduleRebuild();
    }

    @Override
    public void removeCustomFilter(String ruleRaw) {
        synchronized (this) {
            // When the rule is not there, nothing is written and no rebuild is queued.
            if (!customRules.remove(ruleRaw.trim())) {
                return;
            }
            lists.writeCustomRules(customRules);
        }
        scheduleRebuild();
    }

    @Override
    public synchronized List<FilterRule> getSubscriptions() {
        List<FilterRule> copies = new ArrayList<>();
        for (FilterRule rule : subscriptions) {
            copies.add(rule.copy());
        }
        return copies;
    }

    @Override
    public boolean setSubscriptions(List<FilterRule> list) {
        synchronized (this) {
            List<FilterRule> copies = new ArrayList<>();
            // Copies keep later edits by the caller out of the engine's list.
            for (FilterRule rule : list) {
                copies.add(rule.copy());
            }
            // The state holds each file's modification time, so the same entries with a newly
            // downloaded file count as a change and bring a rebuild.
            String state = stateOf(copies);
            if (state.equals(subscriptionState)) {
                return false;
            }
            subscriptions = copies;
            subscriptionState = state;
        }
        scheduleRebuild();
        return true;
    }

    @Override
    public synchronized boolean importSubscriptions(List<FilterRule> list) {
        boolean added = false;
        for (FilterRule rule : list) {
            // contains uses FilterRule.equals (the URL, case ignored), so entries already
            // subscribed, repeats within the list and entries without a URL are skipped.
            if (rule.getUrl() != null && !subscriptions.contains(rule)) {
                FilterRule entry = new FilterRule(rule.getUrl());
                // Each entry gets a new random file name, so no two entries share a file; the new
                // entry has no title, a count of 0 and no file yet.
                entry.setPath(context.getFilterFile(UUID.randomUUID() + ".txt"));
                subscriptions.add(entry);
                added = true;
            }
        }
        // The state is updated, but no rebuild is queued: the new entries have no files to read
        // yet.
        subscriptionState = stateOf(subscriptions);
        return added;
    }

    private static String stateOf(List<FilterRule> list) {
        StringBuilder state = new StringBuilder();
        for (FilterRule rule : list) {
            // File.lastModified gives 0 for a missing file, and a null path is written as 0 too.
            state.append(rule.serialize()).append('\t')
                    .append(rule.getPath() == null ? 0 : new File(rule.getPath()).lastModified()).append('\n');
        }
        return state.toString();
    }

    @Override
    public boolean needsDefaultSubscriptions() {
        return !lists.isSaved();
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        // No rebuild is needed, because matching and hiding check the flag on every call.
        boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        return changed;
    }

    @Override
    public synchronized void save() {
        lists.writeSubscriptions(subscriptions);
    }

    @Override
    public MatchResult matchRequest(WebResourceRequest request, String referrer) {
        if (!enabled || request == null || request.getUrl() == null) {
            return null;
        }
        String url = request.getUrl().toString();
        // The type is passed as a mask with a single bit.
        return rules.requests.matchRequestRule(url, typeOf(request, url), referrer);
    }

    @Override
    public MatchResult matchUrl(String url, String referrer) {
        return !enabled || url == null ? null : rules.requests.matchRequestRule(url, typeOf(url), referrer);
    }

    /**
     * The request type from what the WebView tells (main frame, scheme, headers), else from the
     * file extension.
     */
    static int typeOf(WebResourceRequest request, String url) {
        Map<String, String> headers = request.getRequestHeaders();
        // A missing Accept header is taken as empty, so the checks on it below all fail.
        String accept = headers == null || headers.get("Accept") == null ? "" : headers.get("Accept");
        // The order matters: the main frame is tested first, so a top-level page is DOCUMENT even
        // though it accepts text/html; for any other request, text/html means a frame.
        if (request.isForMainFrame()) {
            return MatchResult.DOCUMENT;
        } else if (url.startsWith("ws:") || url.startsWith("wss:")) {
            return MatchResult.WEBSOCKET;
        } else if (headers != null && "XMLHttpRequest".equals(headers.get("X-Requested-With"))) {
            return MatchResult.XMLHTTPREQUEST;
        } else if (accept.contains("text/css")) {
            return MatchResult.STYLESHEET;
        } else if (accept.contains("image/")) {
            return MatchResult.IMAGE;
        } else if (accept.contains("text/html")) {
            return MatchResult.SUBDOCUMENT;
        }
        return typeOf(url);
    }

    static int typeOf(String url) {
        // The extension is compared with its dot, after lower-casing: ".JPG" becomes ".jpg", which
        // gives IMAGE.
        String ext = UrlUtils.getFileExtension(url).toLowerCase(Locale.ROOT);
        switch (ext) {
            case ".js":
                return MatchResult.SCRIPT;
            case ".css":
                return MatchResult.STYLESHEET;
            case ".png": case ".jpg": case ".jpeg": case ".gif": case ".webp": case ".svg": case ".ico": case ".bmp":
                return MatchResult.IMAGE;
            case ".woff": case ".woff2": case ".ttf": case ".otf": case ".eot":
                return MatchResult.FONT;
            default:
                return UrlUtils.isMediaExtension(ext) ? MatchResult.MEDIA : MatchResult.OTHER;
        }
    }

    @Override
    public String getHidingCss(String domain) {
        if (!enabled || domain == null || domain.isEmpty()) {
            return "";
        }
        // The build is read once, so all three lookups use the same Rules even if a rebuild lands
        // in between.
        Rules current = rules;
        String host = domain.toLowerCase(Locale.ROOT);
        String page = "http://" + host + "/";
        // A document or elemhide exception turns off all hiding on the host.
        if (current.requests.matchPageException(page, MatchResult.DOCUMENT | MatchResult.ELEMHIDE) != null) {
            return "";
        }
        String css = current.specific.getCssForDomain(host);
        // A generichide exception drops only the rules for all sites; otherwise the generic CSS
        // comes first and the host's own CSS follows.
        return current.requests.matchPageException(page, MatchResult.GENERICHIDE) != null
                ? css : current.generic.getCssForDomain(host) + css;
    }

    /**
     * Queues one rebuild; changes made before it starts are all taken by it.
     */
    private void scheduleRebuild() {
        // Only the first caller queues the task; later callers see true and return, so a burst of
        // edits gives one rebuild. The flag is cleared before the rebuild runs, so an edit made
        // during it queues another.
        if (rebuildQueued.compareAndSet(false, true)) {
            BackgroundTaskRunner.execute(() -> {
                rebuildQueued.set(false);
                rebuild();
            });
        }
    }

    private void rebuild() {
        List<String> custom;
        List<File> files = new ArrayList<>();
        // The lists are copied under the lock and parsed outside it, so edits are not held up
        // while files are read.
        synchronized (this) {
            custom = new ArrayList<>(customRules);
            for (FilterRule rule : subscriptions) {
                if (rule.isEnabled() && rule.getPath() != null) {
                    files.add(new File(rule.getPath()));
                }
            }
        }
        Rules next = new Rules();
        next.begin();
        int count = 0;
        // size adds up the bytes of the custom file and of every enabled file; count is the number
        // of lines accepted as rules.
        long size = lists.getCustomFile().length();
        for (String line : custom) {
            count += next.add(line) ? 1 : 0;
        }
        for (File file : files) {
            size += file.length();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    count += next.add(line) ? 1 : 0;
                }
            } catch (IOException e) {
                Timber.d("filter list not readable: %s", file);
            }
        }
        next.commit();
        // Published only after commit, so readers never see a half-built Rules.
        rules = next;
        context.setTotals(count, size);
    }

    /**
     * One build of the rules. Hiding rules for all sites and those for some sites sit in separate
     * stores, so a "generichide" exception can leave out the first; exceptions go to both.
     */
    private static final class Rules {
        final MemoryFilterStore generic = new MemoryFilterStore();
        final MemoryFilterStore specific = new MemoryFilterStore();
        final KeywordRequestStore requests = new KeywordRequestStore();
        final Set<String> raw = new HashSet<>();
        /**
         * Selectors of "#@#" rules without domains, taken out of the generic rules at the end.
         */
        final List<String> unhidden = new ArrayList<>();

        /**
         * Must come before any add; commit closes the batches that this opens.
         */
        void begin() {
            generic.beginBatch();
            specific.beginBatch();
            requests.begin();
        }

        /**
         * The batches are flushed before the selectors are taken out, so the removals see every
         * generic rule.
         */
        void commit() {
            generic.flushPending();
            specific.flushPending();
            requests.commit();
            for (String selector : unhidden) {
                // A "#@#" rule without domains takes the rule for all sites with that selector out
                // of generic, whichever list added it.
                generic.removeRule(new HidingRule(null, selector));
            }
        }

        /**
         * True when the line is a rule this engine applies; comments, the list header and
         * unsupported rules are skipped.
         */
        boolean add(String line) {
            String text = line.trim();
            // Lines starting with '!' are comments, and one starting with '[' is a list header
            // such as "[Adblock Plus 2.0]".
            if (text.isEmpty() || text.startsWith("!") || text.startsWith("[")) {
                return false;
            }
            // "a.com,~b.a.com##.ad" gives the domains "a.com,~b.a.com", no kind and ".ad"; "#@#"
            // gives the kind "@". The first group cannot hold '/', '*', '|', '@', '"' or '!', so
            // request patterns that contain '#' go to MatchResult.parse instead.
            Matcher hiding = HIDING.matcher(text);
            boolean added;
            if (hiding.matches()) {
                // The domains are lower-cased, while the case of the selector is kept.
                added = addHiding(hiding.group(1).toLowerCase(Locale.ROOT), hiding.group(2), hiding.group(3).trim());
            } else {
                MatchResult rule = MatchResult.parse(text);
                if (rule != null) {
                    requests.addRequestRule(rule);
                }
                added = rule != null;
            }
            if (added) {
                // raw holds only accepted lines, trimmed, as findRule looks them up.
                raw.add(text);
            }
            return added;
        }

        private boolean addHiding(String domainList, String kind, String selector) {
            // Only "##" and "#@#" with plain CSS are taken; "#?#", "#$#" and "#%#" are refused.
            if ((kind != null && !kind.equals("@")) || !isCss(selector)) {
                return false;
            }
            String[] domains = domainList.isEmpty() ? null : domainList.split(",");
            if (kind != null) {
                if (domains == null) {
                    unhidden.add(selector);
                    return true;
                }
                List<String> excepted = new ArrayList<>();
                for (String domain : domains) {
                    // An exception for some domains becomes "~domain" entries, so the stores treat
                    // it as an exception for those hosts: "a.com,~b.a.com#@#.ad" gives ["~a.com"].
                    // Entries that already start with '~' are left out.
                    if (!domain.isEmpty() && !domain.startsWith("~")) {
                        excepted.add("~" + domain);
                    }
                }
                if (excepted.isEmpty()) {
                    return false;
                }
                HidingRule exception = new HidingRule(excepted.toArray(new String[0]), selector);
                // Added to both stores because the rule it cancels may sit in either.
                generic.addRule(exception);
                specific.addRule(exception);
                return true;
            }
            // True only when there are domains and every one starts with '~'.
            boolean allExcepted = domains != null;
            for (String domain : domains == null ? new String[0] : domains) {
                allExcepted &= domain.startsWith("~");
            }
            // "~a.com##x" hides x everywhere but on a.com: a generic rule and its exception.
            if (domains == null || allExcepted) {
                generic.addRule(new HidingRule(null, selector));
            }
            // "a.com##x" goes to specific only, while "~a.com##x" puts a rule for x on all sites
            // into generic together with its ["~a.com"] exception.
            if (domains != null) {
                (allExcepted ? generic : specific).addRule(new HidingRule(domains, selector));
            }
            return true;
        }

        /**
         * A selector the WebView can take inside a joined "a,b{...}" rule: no braces, no
         * procedural forms, no commas inside brackets or quotes.
         */
        private static boolean isCss(String selector) {
            // '^' starts an HTML filter rather than a selector, and a brace would break out of the
            // joined rule.
            if (selector.startsWith("^") || selector.contains("{") || selector.contains("}")) {
                return false;
            }
            for (String form : NOT_CSS) {
                if (selector.contains(form)) {
                    return false;
                }
            }
            int depth = 0;
            char quote = 0;
            for (char c : selector.toCharArray()) {
                // Inside quotes brackets are not counted, and a comma rejects the selector.
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                    if (c == ',') {
                        return false;
                    }
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '(' || c == '[') {
                    depth++;
                } else if (c == ')' || c == ']') {
                    depth--;
                } else if (c == ',' && depth > 0) {
                    return false;
                }
            }
            // An unclosed quote or bracket is refused: "a[href" ends with depth 1.
            return quote == 0 && depth == 0;
        }
    }
}
