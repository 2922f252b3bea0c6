/*
 * Matches request URLs against blocking and exception rules, which are kept in two separate
 * word-indexed buckets. addRequestRule and removeRequestRule route each rule by isAllowed.
 * matchRequestRule searches the blocking index first, then the exception index for the same
 * request, and finally the page-level exceptions of the referrer. begin and commit do nothing, so
 * a rule takes effect as soon as it is added.
 */
package app.adblock.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adblock.rule.MatchResult;
import app.adblock.rule.MatchResult.Request;

/**
 * Request rules in memory, indexed by a word every URL they match holds, so a request is only
 * tried against the rules of its own words (and the few rules without a word). Blocking rules and
 * "@@" exceptions are kept apart: exceptions are only looked at once a blocking rule matched.
 * Not thread-safe: fill it, then share it read-only.
 */
public class KeywordRequestStore implements RequestFilterStore {
    private final Index blocking = new Index();
    private final Index exceptions = new Index();

    @Override
    public void commit() {
    }

    @Override
    public void begin() {
    }

    @Override
    public void addRequestRule(MatchResult rule) {
        (rule.isAllowed() ? exceptions : blocking).add(rule);
    }

    @Override
    public void clear() {
        blocking.clear();
        exceptions.clear();
    }

    @Override
    public void removeRequestRule(MatchResult rule) {
        (rule.isAllowed() ? exceptions : blocking).remove(rule);
    }

    /**
     * Null when no blocking rule matches; else the exception that lets the request through (one
     * for the request itself, or a page-level one for the referrer page), or the blocking rule.
     */
    @Override
    public MatchResult matchRequestRule(String url, int requestType, String referrer) {
        Request request = new Request(url, referrer);
        MatchResult block = blocking.find(request, requestType);
        if (block == null) {
            return null;
        }
        MatchResult allow = exceptions.find(request, requestType);
        // With no direct exception, the referrer page is checked for a document exception, plus a
        // genericblock one when the blocking rule is generic; a generic block on a page that has a
        // genericblock exception therefore returns that exception.
        if (allow == null && referrer != null) {
            allow = matchPageException(referrer, MatchResult.DOCUMENT | (block.isGeneric() ? MatchResult.GENERICBLOCK : 0));
        }
        // A matched blocking rule always yields a non-null result, and the caller tells allowed
        // from blocked by the result's isAllowed.
        return allow != null ? allow : block;
    }

    /**
     * The "@@" rule with one of the page-level types (document, elemhide, ...) that matches the
     * page, or null.
     */
    public MatchResult matchPageException(String pageUrl, int types) {
        // The page URL is passed as both the URL and the referrer, so the rule is matched as if
        // the page had requested itself.
        return exceptions.find(new Request(pageUrl, pageUrl), types);
    }

    private static final class Index {
        /**
         * Maps a keyword to the rules filed under it; each add files the rule in exactly one list,
         * either here or in unindexed.
         */
        private final Map<String, List<MatchResult>> byWord = new HashMap<>();
        private final List<MatchResult> unindexed = new ArrayList<>();

        void add(MatchResult rule) {
            // The word with the fewest rules so far keeps the lists short.
            List<MatchResult> best = unindexed;
            for (String word : rule.getKeywords()) {
                List<MatchResult> list = byWord.get(word);
                // A word with no list yet gets a fresh one, and the rule goes there at once
                // because an empty list is the shortest possible: with keywords [ads, banner],
                // where only "ads" has a list, the rule lands under "banner".
                if (list == null) {
                    byWord.put(word, best = new ArrayList<>());
                    break;
                }
                // best still being unindexed means no word has been chosen yet, so the first
                // existing list is taken whatever its size.
                if (best == unindexed || list.size() < best.size()) {
                    best = list;
                }
            }
            // A rule with no keywords ends up in unindexed, which every find scans.
            best.add(rule);
        }

        void remove(MatchResult rule) {
            // Walks the same keywords and stops at the first list that removes the rule, which is
            // where add filed it; List.remove compares by equals.
            for (String word : rule.getKeywords()) {
                List<MatchResult> list = byWord.get(word);
                if (list != null && list.remove(rule)) {
                    return;
                }
            }
            // unindexed is tried only when no keyword list held the rule.
            unindexed.remove(rule);
        }

        void clear() {
            byWord.clear();
            unindexed.clear();
        }

        MatchResult find(Request request, int types) {
            // Each word of the lower-cased request URL selects one list; the first match in word
            // order wins, and unindexed rules are tried last.
            for (String word : MatchResult.getWords(request.getLowerUrl())) {
                MatchResult found = find(byWord.get(word), request, types);
                if (found != null) {
                    return found;
                }
            }
            return find(unindexed, request, types);
        }

        private static MatchResult find(List<MatchResult> rules, Request request, int types) {
            if (rules != null) {
                for (MatchResult rule : rules) {
                    if (rule.matches(request, types)) {
                        return rule;
                    }
                }
            }
            return null;
        }
    }
}
