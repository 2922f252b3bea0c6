/*
 * Declares the storage of home page favourites: HistoryItem entries in a display order, reached by
 * numeric id or by url. insertEntry and saveEntries match existing entries by url, while swapOrder
 * and deleteById work on ids.
 */
package mark.via.data.dao.folder;

import java.util.List;

import mark.via.model.HistoryItem;

/**
 * The home page favourites, in their display order.
 */
public interface FavoriteStore {
    /** Adds or updates (by url) each entry, keeping its order when it has one. */
    void saveEntries(List<HistoryItem> entries);

    /** The favourite with this id, or null. */
    HistoryItem getById(int id);

    /** Swaps the positions of two favourites given by id. */
    void swapOrder(int fromId, int toId);

    /** Adds the entry, or updates the one with its id or url. Returns its id, or -1 on failure. */
    int insertEntry(HistoryItem entry);

    /** The favourite with this url, or null. */
    HistoryItem getByUrl(String url);

    void deleteEntry(String url);

    void deleteById(int id);

    List<HistoryItem> listAllEntries();
}
