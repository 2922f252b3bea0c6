/*
 * Holds a selector with its host list, as the engine builds it and the filter stores read it; the
 * array is kept as given and returned as is.
 */
package app.adblock.rule;

/**
 * An element-hiding rule as the filter stores keep it: a CSS selector and the hosts it is for.
 * No hosts means every page; a "~host" entry is an exception for that host.
 */
public class HidingRule {
    private final String[] domains;
    private final String selector;

    public HidingRule(String[] domains, String selector) {
        this.domains = domains;
        this.selector = selector;
    }

    public String[] getDomains() {
        return domains;
    }

    public String getSelector() {
        return selector;
    }
}
