/*
 * Keeps element-hiding selectors in memory as comma-joined strings. Selectors with no domains go
 * into one generic list. Others go into a map keyed by host, where a key with a leading '~' holds
 * the selectors excluded on that host. Between beginBatch and flushPending, generic selectors
 * collect in a set that drops duplicates and are appended in one step, while domain selectors
 * still go straight to the map. getCssForDomain merges the selectors for a domain and its parent,
 * removes the excluded ones, and returns CSS that hides the rest.
 */
package app.adblock.store;

import app.adblock.config.AdBlockConfig;
import app.adblock.rule.HidingRule;
import app.adblock.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Directly store filter rules in a hash map.
 */

public class MemoryFilterStore implements FilterStore {

    /**
     * Maps a host, or '~' plus a host, to its comma-joined selector list.
     */
    private final HashMap<String, String> rulesByDomain = new HashMap<>();

    private String genericRules = null;
    /**
     * Non-null only while a batch is open; addRule and removeRule check it to choose between the
     * set and genericRules.
     */
    private HashSet<String> pendingRules = null;

    @Override
    public void flushPending() {
        // Closing an empty or absent batch just clears the field, so later addRule calls write to
        // genericRules directly.
        if (pendingRules == null || pendingRules.isEmpty()) {
            pendingRules = null;
            return;
        }
        Iterator<String> iterator = pendingRules.iterator();
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            builder.append(',');
        }
        // The set is non-empty here, so a trailing comma always exists to drop: {".a", ".b"}
        // becomes ".a,.b" in whatever order the set yields.
        builder.deleteCharAt(builder.length() - 1);
        this.genericRules = StringUtils.joinList(this.genericRules, builder.toString());
        this.pendingRules.clear();
        this.pendingRules = null;
    }

    @Override
    public void beginBatch() {
        this.pendingRules = new HashSet<>();
    }

    @Override
    public void addRule(HidingRule parsedRule) {
        if (parsedRule.getDomains() == null || parsedRule.getDomains().length == 0) {
            if (pendingRules != null) {
                this.pendingRules.add(parsedRule.getSelector());
            } else {
                this.genericRules = StringUtils.joinList(this.genericRules, parsedRule.getSelector());
            }
            return;
        }

        String[] domains = parsedRule.getDomains();
        for (String host : domains) {
            // Null hosts and hosts of two characters or fewer are skipped; removeRule applies the
            // same limit.
            if (host == null || host.length() <= 2) {
                continue;
            }
            this.rulesByDomain.put(host, StringUtils.joinList(this.rulesByDomain.get(host), parsedRule.getSelector()));
        }
    }

    @Override
    public void clear() {
        if (this.pendingRules != null) {
            this.pendingRules.clear();
            this.pendingRules = null;
        }
        this.rulesByDomain.clear();
        this.genericRules = null;
    }

    @Override
    public String getCssForDomain(String domain) {
        String blackElements = rulesByDomain.get(domain);

        // White list element filter keys are composed with a "~" at the beginning
        String whiteElements = rulesByDomain.get("~" + domain);

        String topDomain = StringUtils.getParentDomain(domain);
        // domain must be non-null, since equals is called on it.
        boolean domainsEquals = domain.equals(topDomain);
        String blackTopElements = null;
        String whiteTopElements = null;
        // When the parent equals the domain, the parent lookups are skipped so the same selectors
        // are not added twice.
        if (!domainsEquals) {
            blackTopElements = rulesByDomain.get(topDomain);

            // White list element filter keys are composed with a "~" at the beginning
            whiteTopElements = rulesByDomain.get("~" + topDomain);
        }

        StringBuilder mBlackElements = new StringBuilder();
        if (blackElements != null && !blackElements.isEmpty()) {
            mBlackElements.append(blackElements);
            mBlackElements.append(',');

            if (AdBlockConfig.debug) {
                System.out.println(domain);
                System.out.println("Black Elements: " + blackElements);
            }
        }

        if (blackTopElements != null && !blackTopElements.isEmpty()) {
            mBlackElements.append(blackTopElements);
            mBlackElements.append(',');

            if (AdBlockConfig.debug) {
                System.out.println(topDomain);
                System.out.println("Black Top Elements: " + blackTopElements);
            }
        }

        // Drops the last separator: with ".ad" for the domain and ".banner" for the parent, the
        // builder holds ".ad,.banner," and ends as ".ad,.banner".
        if (mBlackElements.length() > 0) {
            mBlackElements.deleteCharAt(mBlackElements.length() - 1);
        }


        StringBuilder mWhiteElements = new StringBuilder();
        if (whiteElements != null && !whiteElements.isEmpty()) {
            mWhiteElements.append(whiteElements);
            mWhiteElements.append(',');
        }


        if (whiteTopElements != null && !whiteTopElements.isEmpty()) {
            mWhiteElements.append(whiteTopElements);
            mWhiteElements.append(',');
        }

        if (mWhiteElements.length() > 0) {
            mWhiteElements.deleteCharAt(mWhiteElements.length() - 1);
        }

        StringBuilder response = new StringBuilder();
        String whiteElementStr = mWhiteElements.toString();
        // Excluded selectors from both the domain and its parent are taken out of the generic and
        // domain lists before any CSS is built.
        String genericRulesStr = StringUtils.removeFromList(this.genericRules, whiteElementStr);
        String parsedRulesStr = StringUtils.removeFromList(mBlackElements.toString(), whiteElementStr);

        // The generic block comes first, then the domain block, each as one selector group
        // followed by the hiding declaration. Checking genericRules means no generic block is
        // written when no generic rule exists; with nothing left, an empty string is returned.
        if (this.genericRules != null && genericRulesStr.length() > 0) {
            response.append(genericRulesStr);
            response.append("{display: none !important}");
        }

        if (parsedRulesStr != null && parsedRulesStr.length() > 0) {
            response.append(parsedRulesStr);
            response.append("{display: none !important}");
        }

        return response.toString();
    }

    @Override
    public void removeRule(HidingRule toDelete) {
        if (toDelete.getDomains() == null || toDelete.getDomains().length == 0) {
            // A generic selector still waiting in an open batch is removed from the set; only when
            // it was not there is it removed from genericRules.
            if (this.pendingRules == null || !this.pendingRules.remove(toDelete.getSelector())) {
                this.genericRules = StringUtils.removeFromList(this.genericRules, toDelete.getSelector());
            }
            return;
        }

        String[] domains = toDelete.getDomains();
        for (String domain : domains) {
            if (domain == null || domain.length() <= 2) {
                // Null and short domains are skipped, as addRule skips them, and the loop goes on
                // to the later domains in the array.
                continue;
            }
            String elements = this.rulesByDomain.get(domain);
            elements = StringUtils.removeFromList(elements, toDelete.getSelector());

            // A host whose list becomes empty is removed from the map rather than kept with an
            // empty value.
            if (elements == null || elements.isEmpty()) {
                System.out.println("Remove element filter map key: " + domain);
                this.rulesByDomain.remove(domain);
            } else {
                System.out.println("New element filter map: " + domain + ":" + elements);
                this.rulesByDomain.put(domain, elements);
            }
        }
    }

}
