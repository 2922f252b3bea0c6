/*
 * Stores the home page favourites in SQLite through FavoriteStore, mapping each row to a
 * HistoryItem with its id, url, title, folder and ord. Rows are matched by url when saving in
 * bulk, and by id and then url when inserting a single entry, so repeated saves update rather than
 * duplicate. A negative order on an incoming item means append, and nextOrder gives one past the
 * highest stored ord. Reads log their errors and return empty lists or null.
 */
package mark.via.core.storage.tab;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import mark.via.data.dao.folder.FavoriteStore;
import mark.via.database.DatabaseProvider;
import mark.via.model.HistoryItem;
import timber.log.Timber;

/**
 * The home page favourites table: one row per url, shown in ord order.
 */
public class FavoritesDao implements FavoriteStore {
    private static final String TABLE = "favorites";
    private static final String[] COLUMNS = {"id", "url", "title", "folder", "ord"};

    public static void createTable(SQLiteDatabase db) {
        // A missing folder is stored as the empty string, which query also substitutes for a null
        // column.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites(id INTEGER PRIMARY KEY,url TEXT,title TEXT,folder TEXT DEFAULT '',ord INTEGER DEFAULT 0)");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        createTable(db);
    }

    private final DatabaseProvider holder;

    public FavoritesDao(DatabaseProvider holder) {
        this.holder = holder;
    }

    private List<HistoryItem> query(String where, String[] args) {
        List<HistoryItem> result = new ArrayList<>();
        // Sorted by ord, with id breaking ties between equal orders.
        try (Cursor cursor = holder.getDatabase().query(TABLE, COLUMNS, where, args, null, null, "ord, id")) {
            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem(cursor.getString(1), cursor.getString(2),
                        cursor.getString(3) == null ? "" : cursor.getString(3), cursor.getInt(4));
                item.setId(cursor.getInt(0));
                result.add(item);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }

    private HistoryItem first(String where, String[] args) {
        List<HistoryItem> list = query(where, args);
        // Null when no row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    private int nextOrder(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT MAX(ord) FROM favorites", null)) {
            // An empty table yields 0, because MAX over no rows is NULL.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) + 1 : 0;
        }
    }

    @Override
    public void saveEntries(List<HistoryItem> entries) {
        // Null or empty input returns before any transaction is opened.
        if (entries == null || entries.isEmpty()) return;
        SQLiteDatabase db = holder.getDatabase();
        db.beginTransaction();
        try {
            for (HistoryItem item : entries) {
                ContentValues values = new ContentValues();
                values.put("title", item.getTitle());
                values.put("folder", item.getFolder() == null ? "" : item.getFolder());
                // This also applies to an existing row, so an item saved with a negative order
                // moves to the end. Inside the transaction each later call sees the earlier
                // inserts, so with a highest ord of 4, two such new items get 5 and 6.
                values.put("ord", item.getOrder() >= 0 ? item.getOrder() : nextOrder(db));
                if (db.update(TABLE, values, "url = ?", new String[]{item.getUrl()}) == 0) {
                    values.put("url", item.getUrl());
                    db.insert(TABLE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception here skips setTransactionSuccessful, so endTransaction rolls back every
            // item of the batch.
            Timber.e(e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public HistoryItem getById(int id) {
        return first("id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public void swapOrder(int fromId, int toId) {
        HistoryItem from = getById(fromId);
        HistoryItem to = getById(toId);
        // If either id is unknown, both rows are left untouched.
        if (from == null || to == null) return;
        SQLiteDatabase db = holder.getDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // Both updates share one transaction, so the two orders are exchanged together or not
            // at all.
            values.put("ord", to.getOrder());
            db.update(TABLE, values, "id = ?", new String[]{String.valueOf(fromId)});
            values.put("ord", from.getOrder());
            db.update(TABLE, values, "id = ?", new String[]{String.valueOf(toId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int insertEntry(HistoryItem entry) {
        if (entry == null || entry.isUrlEmpty()) return -1;
        try {
            SQLiteDatabase db = holder.getDatabase();
            ContentValues values = new ContentValues();
            values.put("url", entry.getUrl());
            values.put("title", entry.getTitle());
            // A positive id is tried first; otherwise, or when that id has no row, the url
            // decides.
            HistoryItem existing = entry.getId() > 0 ? getById(entry.getId()) : null;
            if (existing == null) {
                existing = getByUrl(entry.getUrl());
            }
            if (existing != null) {
                // An existing row gets the new url and title but keeps its folder and ord.
                db.update(TABLE, values, "id = ?", new String[]{String.valueOf(existing.getId())});
                return existing.getId();
            }
            values.put("folder", entry.getFolder() == null ? "" : entry.getFolder());
            values.put("ord", entry.getOrder() >= 0 ? entry.getOrder() : nextOrder(db));
            // The returned row id equals the id column, since that column is the INTEGER PRIMARY
            // KEY; insert gives -1 on failure.
            return (int) db.insert(TABLE, null, values);
        } catch (Exception e) {
            Timber.e(e);
            return -1;
        }
    }

    @Override
    public HistoryItem getByUrl(String url) {
        return url == null ? null : first("url = ?", new String[]{url});
    }

    @Override
    public void deleteEntry(String url) {
        if (url == null) return;
        holder.getDatabase().delete(TABLE, "url = ?", new String[]{url});
    }

    @Override
    public void deleteById(int id) {
        holder.getDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public List<HistoryItem> listAllEntries() {
        return query(null, null);
    }
}
