/*
 * Defines a store of element-hiding rules that can batch additions and build hiding CSS for a
 * domain.
 */
package app.adblock.store;

import app.adblock.rule.HidingRule;

public interface FilterStore {

    public void flushPending();

    public void beginBatch();

    public void addRule(HidingRule rule);

    public void clear();

    public String getCssForDomain(String domain);

    public void removeRule(HidingRule rule);

}
