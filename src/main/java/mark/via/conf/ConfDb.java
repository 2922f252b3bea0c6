/*
 * Persists ConfigValue entries in a SQLite table named conf, one row per domain, with each value
 * kept as its serialized text. Both table helpers run the same CREATE statement, and every method
 * gets its database from the DatabaseProvider passed in at construction. Writes replace a domain
 * by deleting its row and inserting a new one inside a transaction, so a failure leaves the old
 * row in place. loadAll turns each stored text back into a value through ConfigValue.parse.
 */
package mark.via.conf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mark.via.database.DatabaseProvider;
import mark.via.model.ConfigValue;

public class ConfDb implements ConfDao {

    public static void createTable(SQLiteDatabase db) {
        // domain is the primary key, so the table holds at most one row per domain.
        db.execSQL("CREATE TABLE conf("
                + "domain TEXT NOT NULL PRIMARY KEY,"
                + "data TEXT)");
    }

    // Creates the table when upgrading from schema version 6 or older.
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from versions above 6 leave the table alone.
        if (oldVersion <= 6) {
            db.execSQL("CREATE TABLE conf("
                    + "domain TEXT NOT NULL PRIMARY KEY,"
                    + "data TEXT)");
        }
    }

    private final DatabaseProvider holder;

    public ConfDb(DatabaseProvider holder) {
        this.holder = holder;
    }

    @Override
    public void deleteByDomain(String domain) {
        // A null or empty domain is ignored rather than matched against the table.
        if (domain == null || domain.isEmpty()) return;

        SQLiteDatabase db = holder.getDatabase();
        db.delete("conf", "domain = ? ", new String[]{domain});
    }

    @Override
    public void saveAll(HashMap<String, ConfigValue> data) {
        // A null or empty map is a no-op and opens no transaction.
        if (data == null || data.isEmpty()) return;

        SQLiteDatabase db = holder.getDatabase();
        try {
            // All deletes and inserts of the batch share one transaction; any exception skips
            // setTransactionSuccessful, so endTransaction rolls back the whole batch.
            db.beginTransaction();

            Iterator<Map.Entry<String, ConfigValue>> iterator = data.entrySet().iterator();
            // One ContentValues is reused for every entry; each insert overwrites both domain and
            // data, so nothing carries over from the previous entry.
            ContentValues values = new ContentValues();
            while (iterator.hasNext()) {
                Map.Entry<String, ConfigValue> entry = iterator.next();

                // Deleting first keeps the insert from colliding with an existing row for the same
                // domain.
                db.delete("conf", "domain = ?", new String[]{entry.getKey()});

                // Empty entries are only removed, not stored again
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }

                values.put("domain", entry.getKey());
                values.put("data", entry.getValue().serialize());
                db.insert("conf", null, values);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public HashMap<String, ConfigValue> loadAll() {
        HashMap<String, ConfigValue> result = new HashMap<>();

        try {
            SQLiteDatabase db = holder.getDatabase();
            Cursor cursor = db.query("conf",
                    new String[]{"domain", "data"},
                    null, null, null, null, null
            );
            try {
                while (cursor.moveToNext()) {
                    String domain = cursor.getString(0);
                    String data = cursor.getString(1);
                    // Rows with no domain or no data are skipped instead of producing empty
                    // entries.
                    if (domain == null || domain.length() <= 0 || data == null) {
                        continue;
                    }

                    ConfigValue item = ConfigValue.parse(data);
                    // Text that ConfigValue.parse rejects with null is dropped, so one bad row
                    // does not stop the rest from loading.
                    if (item == null) continue;
                    result.put(domain, item);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // An exception ends the scan, but entries read before it are still returned, so the
            // map may be partial.
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void saveOne(String domain, ConfigValue item) {
        if (domain == null || domain.isEmpty()) return;

        SQLiteDatabase db = holder.getDatabase();

        try {
            db.beginTransaction();

            // If serialize throws, for example on a null item, the transaction is never marked
            // successful and this delete is rolled back.
            db.delete("conf", "domain = ?", new String[]{domain});
            ContentValues values = new ContentValues();
            values.put("domain", domain);
            values.put("data", item.serialize());
            db.insert("conf", null, values);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
