package app.adblock.store;

import app.adblock.rule.MatchResult;

/**
 * Interface for stores that are able to store and match request rules.
 */

public interface RequestFilterStore {

    public void commit();

    public void begin();

    /**
     * Request rules are stored as MatchResult values, the type matchRequestRule returns.
     */
    public void addRequestRule(MatchResult rule);

    public void clear();

    public void removeRequestRule(MatchResult rule);

    public MatchResult matchRequestRule(String url, int requestType, String referrer);

}
