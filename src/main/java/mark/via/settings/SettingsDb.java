/*
 * Stores SettingsData records in a SQLite table named settings whose columns mirror the record's
 * fields, with id as the integer primary key. toValues and fromCursor translate between records
 * and rows, and every query reads all columns so fromCursor can find each one. The read methods
 * catch errors and return null or the rows gathered so far. deleteById, add and updateById have no
 * catch of their own. saveAll imports a list in one transaction, first removing rows that match
 * each record.
 */
package mark.via.settings;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;
import mark.via.database.DatabaseProvider;

public class SettingsDb implements SettingsDao {

    public static void createTable(SQLiteDatabase db) {
        // Numeric columns default to 0; the schema matches upgradeTable's.
        db.execSQL("CREATE TABLE settings("
                + "id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "content TEXT,"
                + "note TEXT,"
                + "flag INTEGER DEFAULT 0,"
                + "type INTEGER DEFAULT 0,"
                + "updated_at INTEGER DEFAULT 0,"
                + "created_at INTEGER DEFAULT 0"
                + ")");
    }

    private final DatabaseProvider holder;

    public SettingsDb(DatabaseProvider holder) {
        this.holder = holder;
    }

    private ContentValues toValues(SettingsData data) {
        ContentValues values = new ContentValues();
        // Null data gives empty values rather than null.
        if (data == null) return values;
        // Id is written only when positive; otherwise the column is left out and SQLite picks the
        // next rowid for the INTEGER PRIMARY KEY.
        if (data.getId() > 0) values.put("id", data.getId());
        values.put("title", data.getTitle());
        values.put("content", data.getContent());
        values.put("note", data.getNote());
        values.put("flag", data.getFlag());
        values.put("type", data.getType());
        values.put("updated_at", data.getUpdatedAt());
        values.put("created_at", data.getCreatedAt());
        return values;
    }

    private SettingsData fromCursor(Cursor cursor) {
        // Returns null for a null or closed cursor.
        if (cursor == null || cursor.isClosed()) return null;
        try {
            SettingsData data = new SettingsData();
            // getColumnIndexOrThrow throws if a column is missing; the catch turns that into null,
            // which findAll and findByType skip.
            data.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            data.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            data.setContent(cursor.getString(cursor.getColumnIndexOrThrow("content")));
            data.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            data.setFlag(cursor.getInt(cursor.getColumnIndexOrThrow("flag")));
            data.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
            data.setUpdatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")));
            data.setCreatedAt(cursor.getLong(cursor.getColumnIndexOrThrow("created_at")));

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Creates the table when upgrading from schema version 8 or older.
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from versions above 8 leave the table alone.
        if (oldVersion <= 8) {
            db.execSQL("CREATE TABLE settings("
                    + "id INTEGER PRIMARY KEY,"
                    + "title TEXT,"
                    + "content TEXT,"
                    + "note TEXT,"
                    + "flag INTEGER DEFAULT 0,"
                    + "type INTEGER DEFAULT 0,"
                    + "updated_at INTEGER DEFAULT 0,"
                    + "created_at INTEGER DEFAULT 0"
                    + ")");
        }
    }

    @Override
    public SettingsData findById(int id) {
        SettingsData data = null;
        try {
            SQLiteDatabase db = holder.getDatabase();
            // Limit "1" reads at most the first matching row; null is returned when none matches
            // or an error occurs.
            Cursor cursor = db.query("settings", null, "id = " + id,
                    null, null, null, null, "1");
            if (cursor.moveToNext()) {
                data = fromCursor(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public List<SettingsData> findAll() {
        List<SettingsData> dataList = new ArrayList<>();
        SQLiteDatabase db = holder.getDatabase();

        try {
            Cursor cursor = db.query("settings", null, null, null, null, null, null);
            SettingsData data;
            while (cursor.moveToNext()) {
                data = fromCursor(cursor);
                if (data != null) dataList.add(data);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataList;
    }

    @Override
    public boolean deleteById(int id) {
        SQLiteDatabase db = holder.getDatabase();
        // True only if at least one row was removed, so an id with no row gives false.
        return db.delete("settings", "id = " + id, null) > 0;
    }

    @Override
    public boolean saveAll(List<SettingsData> dataList) {
        if (dataList == null || dataList.isEmpty()) return false;

        SQLiteDatabase db = holder.getDatabase();

        int success = 0;
        try {
            db.beginTransaction();

            for (SettingsData data : dataList) {
                if (data == null) continue;

                // Resetting id to 0 makes toValues omit it, so each imported record gets a fresh
                // id and never overwrites by id; this also changes the caller's objects.
                data.setId(0);
                // Replace existing rows with the same content (types 1 and 2) or title (type 3)
                if (data.getType() == 1 || data.getType() == 2) {
                    db.delete("settings", "content = ?", new String[]{data.getContent()});
                } else if (data.getType() == 3) {
                    db.delete("settings", "title = ?", new String[]{data.getTitle()});
                }

                // Records of other types are inserted without any prior delete; insert returns -1
                // on failure, which leaves success short.
                long id = db.insert("settings", null, toValues(data));
                if (id > 0) success ++;
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Null elements still count in size: a list of three with one null gives 2 != 3 and false,
        // even though the transaction commits. After a rollback, success may be nonzero yet no row
        // is kept.
        return success == dataList.size();
    }

    @Override
    public int add(SettingsData data) {
        if (data == null) return 0;
        ContentValues values = toValues(data);
        // Logs the record as JSON at debug level before inserting.
        Timber.d("add settings data: %s", data.toJson().toString());

        SQLiteDatabase db = holder.getDatabase();
        long id = db.insert("settings", null, values);
        // Returns the new row id narrowed to int, -1 if the insert fails, or 0 for null data.
        return (int) id;
    }

    @Override
    public boolean updateById(int id, SettingsData data) {
        SQLiteDatabase db = holder.getDatabase();
        // toValues includes data's own id when positive, so the update can also change the row's
        // id; with id 0 the id column is untouched.
        int rows = db.update("settings", toValues(data), "id = " + id, null);
        return rows > 0;
    }

    @Override
    public List<SettingsData> findByType(int type) {
        List<SettingsData> dataList = new ArrayList<>();
        SQLiteDatabase db = holder.getDatabase();

        try {
            Cursor cursor = db.query("settings",
                    null, "type = " + type,
                    null, null, null, null);
            SettingsData data;
            while (cursor.moveToNext()) {
                data = fromCursor(cursor);
                if (data != null) dataList.add(data);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataList;
    }

}
