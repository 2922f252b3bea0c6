/*
 * Declares the browsing history store: every list comes back newest first, recordVisit refreshes
 * the url's existing entry instead of adding another, and lookupIndex with listRange lets a caller
 * page from a given time.
 */
package mark.via.data.dao.history;

import androidx.core.util.Pair;

import java.util.List;

import mark.via.model.HistoryItem;

/**
 * Browsing history, newest first. Dates are epoch seconds.
 */
public interface HistoryStore {
    /** The newest {@code limit} entries. */
    List<HistoryItem> listRecent(int limit);

    /** Entries whose title or url contains keyword, newest first, at most limit. */
    List<HistoryItem> search(String keyword, int limit);

    /** Deletes all history. */
    void reset();

    /** The list index of the first entry older than time: the number of entries at or after it. */
    int lookupIndex(long time);

    /** Deletes one entry by id. */
    void deleteById(int id);

    /**
     * One page of the newest-first list, skipping offset entries; an offset from lookupIndex makes
     * the page start at the first entry older than that time.
     */
    List<HistoryItem> listRange(int offset, int limit);

    /** Deletes every entry of one url. */
    void deleteByUrl(String url);

    /**
     * Item 0: (one hour ago, entries since then). Then one (local day start, entries that day) per
     * day, newest day first.
     */
    List<Pair<Long, Integer>> getCounts();

    /** Records a visit: the url's entry gets this title and the current time, or is added. */
    void recordVisit(String url, String title);
}
