/*
 * Declares what the browser asks of the rule engine: editing the custom rules and subscriptions,
 * switching it on and off, persisting, and the decisions made for each request and each page.
 */
package app.adblock.rule.engine;

import android.webkit.WebResourceRequest;

import java.util.List;

import app.adblock.rule.FilterRule;
import app.adblock.rule.MatchResult;

/**
 * The rule engine behind AdBlocker: the user's custom rules, the subscriptions, and the block and
 * hiding decisions made from the rules of both.
 */
public interface AdBlockEngine {
    /**
     * Turns blocking and hiding off on the pages of a host.
     */
    void addException(String hostname);

    /**
     * The rule with this text when the custom rules or an enabled subscription hold it, else null.
     */
    Object findRule(String ruleRaw);

    /**
     * The custom rules joined by newlines, one rule per line.
     */
    String getCustomRules();

    /**
     * The text replaces the whole custom list, read as one rule per line.
     */
    boolean setCustomRules(String text);

    /**
     * Adds the text as one more custom rule.
     */
    void addCustomFilter(String ruleRaw);

    /**
     * Removes one custom rule equal to the text.
     */
    void removeCustomFilter(String ruleRaw);

    /**
     * Copies of the subscriptions, in a new list the caller may change.
     */
    List<FilterRule> getSubscriptions();

    /**
     * Replaces the subscriptions; true when anything differs (the files' contents included).
     */
    boolean setSubscriptions(List<FilterRule> subscriptions);

    /**
     * Adds the entries not yet subscribed, enabled and with a file of their own to be downloaded;
     * true when any was added.
     */
    boolean importSubscriptions(List<FilterRule> subscriptions);

    /**
     * True until a subscription list was saved once.
     */
    boolean needsDefaultSubscriptions();

    /**
     * True when the state changed. Disabled, nothing is matched and nothing hidden.
     */
    boolean setEnabled(boolean enabled);

    /**
     * Writes the subscription list to storage.
     */
    void save();

    /**
     * Null when no rule matches; an allowing rule when an exception does; else the blocking rule.
     * The referrer is the URL of the page that makes the request.
     */
    MatchResult matchRequest(WebResourceRequest request, String referrer);

    /**
     * Like matchRequest, but the request type can only be guessed from the URL.
     */
    MatchResult matchUrl(String url, String referrer);

    /**
     * The CSS that hides the elements the rules name on pages of the host, or "".
     */
    String getHidingCss(String domain);
}
