/*
 * Stores addon scripts in one SQLite table and maps its rows to and from AddonItem, getting the
 * database from the DatabaseProvider in each instance method. Lists come back newest id first, and
 * readers of the large code column first enlarge the cursor window. Bit 0 of the flag column marks
 * an addon that getEnabledPatterns leaves out. Most methods print and swallow exceptions and
 * return an empty or default result, while deleteByOid, existsByOid and deleteById let them reach
 * the caller.
 */
package mark.via.addon.store;

import android.content.ContentValues;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mark.via.viewmodel.AppHolder;
import mark.via.util.SqlUtils;
import mark.via.util.TextUtils2;
import mark.via.util.UserScriptUtils;
import mark.via.backup2.AppConfig;
import mark.via.database.DatabaseProvider;
import mark.via.model.AddonItem;
import mark.via.model.ScriptMeta;

public class SqliteAddonDao implements AddonDao {
    private final static String TABLE_ADDONS = "addons";

    private final DatabaseProvider dbHelper;

    public SqliteAddonDao(DatabaseProvider dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Schema for a fresh database; it already has the flag column that upgradeTable adds to older
     * ones, so both paths end with the same columns.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_ADDONS + "(id INTEGER PRIMARY KEY,oid INTEGER,name TEXT,author TEXT,url TEXT,info TEXT,code LONGTEXT,flag INTEGER DEFAULT 0)");
    }

    /**
     * Lets the cursor hold rows with long code text; callers run it right after the query and
     * before the first move, so rows are read into the enlarged window.
     */
    private void setCursorWindowSize(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // From API 28 a CursorWindow can be built with an explicit size, here 10 * 1024 * 1024 =
        // 10,485,760 bytes, and given to this cursor alone.
        if (Build.VERSION.SDK_INT >= 28 && cursor instanceof AbstractWindowedCursor) {
            ((AbstractWindowedCursor) cursor).setWindow(new CursorWindow("largeWindow", 10 * 1024 * 1024));
        } else {
            try {
                // Older releases lack that constructor, so the static default size is set by
                // reflection to 5,242,880 bytes; being static it affects windows created later
                // anywhere in the process, and any failure is only printed.
                Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
                field.setAccessible(true);
                field.set(null, 5 * 1024 * 1024); //5mb for the window size
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upgrade blocks are cumulative: a database at version 1 gets the table and then the flag
     * column, one at version 4 only the column, and one at 6 or later nothing.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 1) {
            db.execSQL("CREATE TABLE " + TABLE_ADDONS + "(id INTEGER PRIMARY KEY,oid INTEGER,name TEXT,author TEXT,url TEXT,info TEXT,code LONGTEXT)");
        }

        if (oldVersion <= 5) {
            db.execSQL("ALTER TABLE " + TABLE_ADDONS + " ADD COLUMN flag INTEGER DEFAULT 0");

            // 将配置中记录的插件 id 迁移到 flag 列
            AppConfig config = AppHolder.getConfig();
            // A missing config counts as no recorded ids, so the length check below also
            // guarantees config is non-null where setIds is called.
            int[] ids = config == null ? new int[0] : config.getIds();
            if (ids.length > 0) {
                ContentValues values = new ContentValues();
                values.put("flag", 1);

                String[] args = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    args[i] = String.valueOf(ids[i]);
                }
                // Each recorded id is bound as one string argument; matching rows get flag 1,
                // which getEnabledPatterns then excludes, and the config list is emptied so the
                // ids live only in the table.
                db.update(TABLE_ADDONS, values, "id in " + SqlUtils.placeholders(ids.length), args);
                config.setIds(new int[0]);
            }
        }
    }

    // UPDATE
    @Override
    public boolean update(AddonItem item) {
        // Writes only the fields the item carries: a non-positive oid or a null text field leaves
        // the stored value unchanged, while flag is always written.
        if (item == null) {
            return false;
        }

        boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            ContentValues values = new ContentValues();
            if (item.getOid() > 0) {
                values.put("oid", item.getOid());
            }
            if (item.getName() != null) {
                values.put("name", item.getName());
            }
            if (item.getAuthor() != null) {
                values.put("author", item.getAuthor());
            }
            if (item.getInfo() != null) {
                values.put("info", item.getInfo());
            }
            if (item.getUrl() != null) {
                values.put("url", item.getUrl());
            }
            if (item.getCode() != null) {
                values.put("code", item.getCode());
            }
            values.put("flag", item.getFlag());
            // True only when a row with the item's id exists; a missing id or any exception yields
            // false.
            if (db.update(TABLE_ADDONS, values, "id = ?", new String[] {String.valueOf(item.getId())}) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    // SELECT
    @Override
    public List<AddonItem> getAll() {
        List<AddonItem> list = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            // Column indexes below follow this projection: 0 id, 1 oid, 2 url, 3 name, 4 flag, 5
            // code; author and info are not loaded.
            Cursor cursor = db.query(TABLE_ADDONS, new String[]{"id", "oid", "url", "name", "flag", "code"}, null, null, null, null, "id desc");
            try {
                setCursorWindowSize(cursor);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(3);
                    String code = cursor.getString(5);
                    AddonItem item = new AddonItem();
                    item.setUrl(cursor.getString(2));
                    item.setCode(code);

                    // Rows stored without a name get one parsed from their script code, so the
                    // list shows a name while the table keeps it empty.
                    if (name == null || name.isEmpty()) {
                        name = UserScriptUtils.parseScriptName(TextUtils2.normalize(code));
                    }
                    item.setName(name);

                    item.setId(cursor.getInt(0));
                    item.setOid(cursor.getInt(1));
                    item.setFlag(cursor.getInt(4));
                    list.add(item);
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Exception e) {
            // Items read before a failure stay in the returned list.
            e.printStackTrace();
        }
        return list;
    }

    // INSERT
    @Override
    public int insert(AddonItem item) {
        // Invalid items get the same -1 that SQLiteDatabase.insert returns on failure.
        if (item == null || item.isInvalid()) {
            return -1;
        }

        int id = -1;
        try {
            SQLiteDatabase db = dbHelper.getDatabase();

            ContentValues values = new ContentValues();
            // flag is not put here, so the column default 0 applies and the new addon counts as
            // enabled.
            values.put("oid", item.getOid());
            values.put("name", item.getName());
            values.put("author", item.getAuthor());
            values.put("url", item.getUrl());
            values.put("info", item.getInfo());
            values.put("code", item.getCode());

            // id is INTEGER PRIMARY KEY, so the returned row id is the new item's id, narrowed to
            // int.
            id = (int) db.insert(TABLE_ADDONS, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    // DELETE
    @Override
    public void deleteByOid(int oid) {
        // Removes every row with this oid; errors are not caught.
        SQLiteDatabase db = dbHelper.getDatabase();
        db.delete(TABLE_ADDONS, "oid = ?", new String[] {String.valueOf(oid)});
    }

    // SELECT
    @Override
    public List<ScriptMeta> getEnabledPatterns() {
        List<ScriptMeta> list = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            // Only rows whose flag has bit 0 (disabled) cleared are listed.
            Cursor cursor = db.query(TABLE_ADDONS, new String[]{"id", "url"}, "(flag & 1) = 0", null, null, null, "id desc");
            try {
                while (cursor.moveToNext()) {
                    list.add(new ScriptMeta(cursor.getInt(0), cursor.getString(1)));
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public boolean existsByOid(int oid) {
        boolean isExists = false;
        SQLiteDatabase db = dbHelper.getDatabase();
        // Only the number of matching rows matters, so an oid stored twice still gives true; query
        // errors reach the caller.
        Cursor cursor = db.query(TABLE_ADDONS, new String[]{"oid"}, "oid = ?", new String[]{String.valueOf(oid)}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                isExists = true;
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return isExists;
    }

    @Override
    public String getCodes(int[] ids) {
        // Null or empty input returns an empty string without touching the database.
        if (ids == null || ids.length == 0) {
            return "";
        }

        StringBuilder codes = new StringBuilder();
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
        }
        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            // Ids without a row are skipped and a repeated id matches its row once, so ids {3, 3,
            // 9} with no row 9 give just row 3's code.
            Cursor cursor = db.query(TABLE_ADDONS, new String[]{"code"}, "id in " + SqlUtils.placeholders(ids.length), args, null, null, null);
            try {
                setCursorWindowSize(cursor);
                while (cursor.moveToNext()) {
                    String code = TextUtils2.normalize(cursor.getString(0));
                    // Strips an 11-character "javascript:" prefix, so "javascript: alert(1)" adds
                    // "alert(1)". Scripts are joined one a line, so each stays a statement of its own.
                    if (code.startsWith("javascript:")) {
                        code = code.substring(11).trim();
                    }
                    codes.append(codes.length() > 0 ? "\n" : "").append(code);
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codes.toString();
    }

    /**
     * Imports items in one transaction: each valid item replaces its earlier copy and is inserted
     * anew with a fresh id, keeping its flag.
     */
    @Override
    public void replaceAll(List<AddonItem> items) {
        SQLiteDatabase db = dbHelper.getDatabase();
        try {
            db.beginTransaction();

            for (AddonItem item : items) {
                if (item == null || item.isInvalid()) {
                    continue;
                }

                // delete
                if (item.getOid() > 0) {
                    db.delete(TABLE_ADDONS, "oid = ?", new String[] {String.valueOf(item.getOid())});
                } else {
                    db.delete(TABLE_ADDONS, "url = ? and code = ?", new String[] {item.getUrl(), item.getCode()});
                }

                // insert
                ContentValues values = new ContentValues();
                values.put("oid", item.getOid());
                values.put("name", item.getName());
                values.put("author", item.getAuthor());
                values.put("url", item.getUrl());
                values.put("info", item.getInfo());
                values.put("code", item.getCode());
                values.put("flag", item.getFlag());

                db.insert(TABLE_ADDONS, null, values);
            }

            // Reached only if every item went through; otherwise endTransaction rolls back the
            // whole call, leaving the table as before.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public AddonItem getById(int id) {
        // The returned item always carries the requested id; if no row matches or the read fails,
        // its other fields keep the values a new AddonItem has.
        AddonItem item = new AddonItem();
        item.setId(id);
        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            // Indexes below follow this projection: 0 oid, 1 url, 2 name, 3 code, 4 flag.
            Cursor cursor = db.query(TABLE_ADDONS, new String[]{"oid", "url", "name", "code", "flag"}, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
            try {
                setCursorWindowSize(cursor);
                if (cursor.moveToNext()) {
                    item.setOid(cursor.getInt(0));
                    item.setUrl(cursor.getString(1));

                    String name = cursor.getString(2);
                    String code = cursor.getString(3);
                    if (name == null || name.isEmpty()) {
                        name = UserScriptUtils.parseScriptName(TextUtils2.normalize(code));
                    }
                    item.setName(name);
                    item.setCode(code);
                    item.setFlag(cursor.getInt(4));
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public int[] getAllOids() {
        int[] oids = new int[0];
        try {
            SQLiteDatabase db = dbHelper.getDatabase();
            // Only positive oids, one entry per row, so an oid stored twice appears twice; the
            // array is sized from the row count first.
            Cursor cursor = db.query(TABLE_ADDONS, new String[]{"oid"}, "oid > 0", null, null, null, null);
            try {
                oids = new int[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    oids[i++] = cursor.getInt(0);
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oids;
    }

    @Override
    public void deleteById(int id) {
        // Errors reach the caller, as in deleteByOid.
        SQLiteDatabase db = dbHelper.getDatabase();
        db.delete(TABLE_ADDONS, "id = ?", new String[] {String.valueOf(id)});
    }
}
