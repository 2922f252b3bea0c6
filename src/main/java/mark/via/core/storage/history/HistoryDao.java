/*
 * Keeps browsing history in SQLite through HistoryStore, one row per visited url. recordVisit
 * refreshes or adds a row. Listings and searches return rows newest first, and lookupIndex and
 * getCounts count rows so the caller can map times to list positions. Read errors are logged and
 * give empty or zero results, while writes let exceptions through.
 */
package mark.via.core.storage.history;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mark.via.data.dao.history.HistoryStore;
import mark.via.database.DatabaseProvider;
import mark.via.model.HistoryItem;
import timber.log.Timber;

/**
 * The history table: one row per url, date in epoch seconds of the last visit.
 */
public class HistoryDao implements HistoryStore {
    private static final String TABLE = "history";
    private static final String[] COLUMNS = {"id", "url", "title", "date"};

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run on every open and on every upgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS history(id INTEGER PRIMARY KEY,url TEXT,title TEXT,date INTEGER DEFAULT 0)");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are ignored; an upgrade only makes sure the table exists.
        createTable(db);
    }

    private final DatabaseProvider holder;

    public HistoryDao(DatabaseProvider holder) {
        this.holder = holder;
    }

    private List<HistoryItem> query(String where, String[] args, String limit) {
        List<HistoryItem> result = new ArrayList<>();
        // Newest visit first, with id breaking ties; this is the same order that lookupIndex
        // counts against.
        try (Cursor cursor = holder.getDatabase().query(TABLE, COLUMNS, where, args, null, null, "date DESC, id DESC", limit)) {
            while (cursor.moveToNext()) {
                result.add(new HistoryItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }

    @Override
    public List<HistoryItem> listRecent(int limit) {
        // A negative limit becomes 0, which returns no rows.
        return query(null, null, String.valueOf(Math.max(0, limit)));
    }

    @Override
    public List<HistoryItem> search(String keyword, int limit) {
        // A null keyword matches every row whose title or url is set; % and _ inside the keyword
        // act as LIKE wildcards.
        String like = "%" + (keyword == null ? "" : keyword) + "%";
        return query("title LIKE ? OR url LIKE ?", new String[]{like, like}, String.valueOf(Math.max(0, limit)));
    }

    @Override
    public void reset() {
        holder.getDatabase().delete(TABLE, null, null);
    }

    @Override
    public int lookupIndex(long time) {
        // Counts the rows visited at or after time, which in the date-descending order is the
        // position where older rows begin: with visits at 300, 200 and 100, a time of 200 gives 2.
        try (Cursor cursor = holder.getDatabase().rawQuery("SELECT COUNT(*) FROM history WHERE date >= ?", new String[]{String.valueOf(time)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            Timber.e(e);
            return 0;
        }
    }

    @Override
    public void deleteById(int id) {
        holder.getDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public List<HistoryItem> listRange(int offset, int limit) {
        // SQLite reads "offset,limit" as skipping offset rows, then returning at most limit rows.
        return query(null, null, Math.max(0, offset) + "," + Math.max(0, limit));
    }

    @Override
    public void deleteByUrl(String url) {
        if (url == null) return;
        holder.getDatabase().delete(TABLE, "url = ?", new String[]{url});
    }

    @Override
    public List<Pair<Long, Integer>> getCounts() {
        List<Pair<Long, Integer>> result = new ArrayList<>();
        long hourAgo = System.currentTimeMillis() / 1000L - 3600L;
        // The first pair is the count for the past hour, placed ahead of the per-day pairs.
        result.add(new Pair<>(hourAgo, lookupIndex(hourAgo)));
        // Days are local days, with the same raw offset that RecordViewModel snaps "today" with.
        String ofs = String.valueOf(Calendar.getInstance().getTimeZone().getRawOffset() / 1000);
        // Shifts each date into local time, floors it to a whole day and shifts it back, giving
        // the epoch second of local midnight: with ofs 3600, a date of 255600 gives (259200 /
        // 86400) * 86400 - 3600 = 255600.
        try (Cursor cursor = holder.getDatabase().rawQuery(
                "SELECT ((date + ?) / 86400) * 86400 - ? AS day, COUNT(*) FROM history GROUP BY day ORDER BY day DESC",
                new String[]{ofs, ofs})) {
            while (cursor.moveToNext()) {
                result.add(new Pair<>(cursor.getLong(0), cursor.getInt(1)));
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return result;
    }

    @Override
    public void recordVisit(String url, String title) {
        if (url == null || url.isEmpty()) return;
        SQLiteDatabase db = holder.getDatabase();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("date", System.currentTimeMillis() / 1000L);
        // Refreshes the title and date on the row for this url; a new row is inserted only when
        // none matched, so repeat visits do not add rows.
        if (db.update(TABLE, values, "url = ?", new String[]{url}) == 0) {
            values.put("url", url);
            db.insert(TABLE, null, values);
        }
    }
}
