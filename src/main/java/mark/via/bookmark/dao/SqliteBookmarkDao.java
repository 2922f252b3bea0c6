/*
 * Keeps bookmarks in one SQLite table and maps rows to HistoryItem objects, fetching the database
 * from the DatabaseProvider in each instance method. A folder is only a text column, with the
 * empty string meaning the top level, so a folder exists only while some row names it. The
 * clickTimes column is a bookmark's position: folder listings sort by it, insertBookmark gives a
 * new bookmark one past the table-wide maximum, and reordering renumbers a folder from 0. Most
 * reads print errors and return what they gathered, while several writes let exceptions through.
 */
package mark.via.bookmark.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mark.via.util.SqlUtils;
import mark.via.util.TextUtils2;
import mark.via.database.DatabaseProvider;
import mark.via.model.HistoryItem;
import mark.via.gip.R;

public class SqliteBookmarkDao implements BookmarkDao {
    private final DatabaseProvider dbHelper;

    public SqliteBookmarkDao(DatabaseProvider dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * The id column aliases the SQLite rowid, so inserts that omit it get one assigned.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmarks(id INTEGER PRIMARY KEY,url TEXT,title TEXT,folder TEXT,clickTimes INTEGER,updated_at INTEGER DEFAULT 0,created_at INTEGER DEFAULT 0)");
    }

    /**
     * Versions 2 and below get the whole table; 3 to 7 gain the two timestamp columns; 8 and above
     * are left as they are.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion <= 2) {
            // The new table already has the timestamp columns.
            db.execSQL("CREATE TABLE bookmarks(id INTEGER PRIMARY KEY,url TEXT,title TEXT,folder TEXT,clickTimes INTEGER,updated_at INTEGER DEFAULT 0,created_at INTEGER DEFAULT 0)");
        } else if (oldVersion < 8) {
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN updated_at INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE bookmarks ADD COLUMN created_at INTEGER DEFAULT 0;");
            // ALTER gives existing rows 0, so every row is then stamped with the upgrade time in
            // seconds.
            ContentValues cv = new ContentValues();
            long now = System.currentTimeMillis() / 1000L;
            cv.put("updated_at", now);
            cv.put("created_at", now);
            db.update("bookmarks", cv, null, null);
        }

    }

    /**
     * Sorts by clickTimes ascending. Null, empty and whitespace-only names select the top level,
     * the empty string; other names match exactly and untrimmed, and NULL folders never match.
     * Errors return the rows read so far.
     */
    @Override
    public List<HistoryItem> getBookmarksByFolder(String folder) {
        Cursor cursor = null;
        String folderName = folder;
        if (folder == null || folder.trim().isEmpty()) {
            folderName = "";
        }

        ArrayList bookmarks = new ArrayList();

        try {
            SQLiteDatabase db = this.dbHelper.getDatabase();
            cursor = db.query("bookmarks", new String[]{"id", "url", "title", "folder", "clickTimes"}, "folder = ?", new String[]{folderName}, null, null, "clickTimes");

            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.setId(cursor.getInt(0));
                item.setUrl(cursor.getString(1));
                item.setTitle(cursor.getString(2));
                item.setFolder(cursor.getString(3));
                item.setOrder(cursor.getInt(4));
                bookmarks.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return bookmarks;
    }

    /**
     * There is no ORDER BY, so rows come in SQLite's order and positions are only in getOrder.
     * Errors return the rows read so far.
     */
    @Override
    public List<HistoryItem> getAllBookmarks() {
        Cursor cursor = null;
        ArrayList bookmarks = new ArrayList();

        try {
            SQLiteDatabase db = this.dbHelper.getDatabase();
            cursor = db.query("bookmarks", new String[]{"id", "url", "title", "folder", "clickTimes"}, null, null, null, null, null);

            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem(cursor.getString(1), cursor.getString(2));
                item.setId(cursor.getInt(0));
                item.setFolder(cursor.getString(3));
                item.setOrder(cursor.getInt(4));
                bookmarks.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return bookmarks;
    }

    /**
     * Moves the item at fromPosition to toPosition and writes every item's new index to
     * clickTimes. Equal positions, an index outside 0 to size-1 or a database error return false
     * and store nothing.
     */
    @Override
    public boolean reorderBookmarks(String folder, int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return false;
        } else {
            // Positions are indexes into this sorted list; one outside it changes nothing.
            List<HistoryItem> bookmarks = this.getBookmarksByFolder(folder);
            int count = bookmarks.size();
            if (fromPosition >= 0 && toPosition >= 0 && fromPosition < count && toPosition < count) {
                SQLiteDatabase db = this.dbHelper.getDatabase();

                boolean orderChanged = false;
                try {
                    int i;
                    // Adjacent swaps carry the moved item one step at a time while the items
                    // between shift back by one. Example: A B C D with from 1 and to 3 swaps 1-2
                    // then 2-3, giving A C D B.
                    if (toPosition > fromPosition) {
                        for(i = fromPosition; i < toPosition; ++i) {
                            Collections.swap(bookmarks, i, i + 1);
                        }
                    } else {
                        for(i = fromPosition; i > toPosition; --i) {
                            Collections.swap(bookmarks, i, i - 1);
                        }
                    }

                    db.beginTransaction();
                    ContentValues cv = new ContentValues();

                    // The stored order is the item's position in the folder.
                    for(i = 0; i < count; ++i) {
                        cv.put("clickTimes", i);
                        db.update("bookmarks", cv, "id = ?", new String[]{String.valueOf(bookmarks.get(i).getId())});
                    }

                    // The bounds check forces count to at least 2, so this is true once every
                    // update has run.
                    orderChanged = count > 0;
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }

                return orderChanged;
            } else {
                return false;
            }
        }
    }

    /**
     * Matches any string SqlUtils.urlSelectionArgs builds from url, one placeholder each; with
     * several matches, limit 1 and no ORDER BY pick an unspecified one. Null or empty url, no
     * match or an error give null.
     */
    @Override
    public HistoryItem findBookmarkByUrl(String url) {
        if (url != null && !url.isEmpty()) {
            String[] dest = SqlUtils.urlSelectionArgs(url);
            HistoryItem item = null;

            try {
                SQLiteDatabase db = this.dbHelper.getDatabase();
                Cursor cursor = db.query("bookmarks", new String[]{"id", "url", "title", "folder", "clickTimes"}, "url in " + SqlUtils.placeholders(dest.length), dest, null, null, null, "1");

                try {
                    if (cursor.moveToNext()) {
                        item = new HistoryItem();
                        item.setId(cursor.getInt(0));
                        item.setUrl(cursor.getString(1));
                        item.setTitle(cursor.getString(2));
                        item.setFolder(cursor.getString(3));
                        item.setOrder(cursor.getInt(4));
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return item;
        } else {
            return null;
        }
    }

    @Override
    public List<HistoryItem> listFolderEntries(String currentFolder) {
        ArrayList<HistoryItem> result = new ArrayList();
        // At the root every folder is listed; inside a folder a link back up comes first.
        if (currentFolder == null || currentFolder.isEmpty()) {
            Iterator folderIterator = this.getFolderNames().iterator();

            while(folderIterator.hasNext()) {
                String folder = (String)folderIterator.next();
                String encodedUrl = "folder://" + TextUtils2.encode(folder);
                result.add(new HistoryItem(encodedUrl, folder));
            }
        } else {
            result.add(new HistoryItem("folder://", "..."));
        }

        result.addAll(this.getBookmarksByFolder(currentFolder));
        return result;
    }

    /**
     * Each distinct non-empty name appears once, in no set order; NULL folders drop out too, since
     * NULL != '' is never true. Errors return the names read so far.
     */
    @Override
    public List<String> getFolderNames() {
        Cursor cursor = null;
        ArrayList folders = new ArrayList();

        try {
            SQLiteDatabase db = this.dbHelper.getDatabase();
            cursor = db.rawQuery("select distinct folder from bookmarks where folder != ''", null);

            while (cursor.moveToNext()) {
                folders.add(cursor.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return folders;
    }

    /**
     * Deletes every bookmark in folderName and is true if any row went. Null or empty names return
     * false, so top-level bookmarks can't be wiped this way. Errors are not caught.
     */
    @Override
    public boolean deleteFolder(String folderName) {
        if (folderName != null && !folderName.isEmpty()) {
            SQLiteDatabase db = this.dbHelper.getDatabase();
            return db.delete("bookmarks", "folder = ?", new String[]{folderName}) > 0;
        } else {
            return false;
        }
    }

    /**
     * Moves all bookmarks from oldName to newName, merging them if newName is already used.
     * Nothing is checked, updated_at is untouched and errors reach the caller.
     */
    @Override
    public void renameFolder(String oldName, String newName) {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("folder", newName);
        db.update("bookmarks", cv, "folder = ?", new String[]{oldName});
    }

    /**
     * Returns the new row id, or -1 for a null bm, an empty url or a failed insert. Deleting
     * exact-url matches first, in the same transaction, makes re-adding a url move it to the end
     * rather than duplicate it.
     */
    @Override
    public int insertBookmark(HistoryItem bm) {
        if (bm != null && !bm.isUrlEmpty()) {
            SQLiteDatabase db = this.dbHelper.getDatabase();
            int classTimes = 0;

            int result = -1;
            try {
                db.beginTransaction();
                db.delete("bookmarks", "url = ?", new String[]{bm.getUrl()});

                // A new bookmark goes after all existing ones.
                try {
                    // The maximum spans all folders: a largest clickTimes of 4 gives 5. If this
                    // query fails, the row is still inserted at position 0.
                    Cursor c = db.rawQuery("select max(clickTimes) from bookmarks", null);

                    try {
                        if (c.moveToNext()) {
                            classTimes = c.getInt(0) + 1;
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ContentValues cv = new ContentValues();
                cv.put("url", bm.getUrl());
                cv.put("title", bm.getTitle());
                cv.put("folder", bm.getFolder());
                cv.put("clickTimes", classTimes);
                long now = System.currentTimeMillis() / 1000L;
                cv.put("updated_at", now);
                cv.put("created_at", now);
                result = (int)db.insert("bookmarks", null, cv);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            return result;
        } else {
            return -1;
        }
    }

    /**
     * The caller owns the returned cursor and must close it; errors are not caught.
     */
    @Override
    public Cursor queryBookmarks(String[] columns, String selection, String[] selectionArgs, String groupBy) {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        return db.query("bookmarks", columns, selection, selectionArgs, groupBy, null, null);
    }

    /**
     * Trims url, then deletes rows matching any string from SqlUtils.urlSelectionArgs, while
     * insertBookmark and saveBookmarks match the url exactly. Null or blank urls return false.
     */
    @Override
    public boolean deleteBookmarksByUrl(String url) {
        if (url != null) {
            url = url.trim();
            if (url.isEmpty()) {
                return false;
            } else {
                String[] dest = SqlUtils.urlSelectionArgs(url);
                return this.dbHelper.getDatabase().delete("bookmarks", "url in " + SqlUtils.placeholders(dest.length), dest) > 0;
            }
        } else {
            return false;
        }
    }

    /**
     * Null only for a negative id. Otherwise an item is always returned, but with no setter called
     * when no row matches or the query fails, so check its fields, not null. Id 0 is queried here
     * though updateBookmark rejects it.
     */
    @Override
    public HistoryItem getBookmarkById(int id) {
        if (id < 0) {
            return null;
        } else {
            HistoryItem item = new HistoryItem();

            try {
                Cursor c = this.dbHelper.getDatabase()
                        .query("bookmarks", new String[]{"url", "title", "folder", "clickTimes"},
                                "id = ?", new String[]{String.valueOf(id)}, null, null, null, null);
                try {
                    if (c.moveToNext()) {
                        item.setId(id);
                        item.setUrl(c.getString(0));
                        item.setTitle(c.getString(1));
                        item.setFolder(c.getString(2));
                        item.setOrder(c.getInt(3));
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return item;
        }
    }

    /**
     * clickTimes and created_at stay as they were. Ids of 0 or below return false without touching
     * the database, as do a missing row and any error.
     */
    @Override
    public boolean updateBookmark(int id, String url, String title, String folder) {
        if (id <= 0) {
            return false;
        } else {
            boolean retCode = false;
            SQLiteDatabase db = this.dbHelper.getDatabase();

            try {
                ContentValues cv = new ContentValues();
                cv.put("url", url);
                cv.put("title", title);
                cv.put("folder", folder);
                cv.put("updated_at", System.currentTimeMillis() / 1000L);
                retCode = db.update("bookmarks", cv, "id = ?", new String[]{String.valueOf(id)}) > 0;
            } catch (Exception e) {
                e.printStackTrace();
                retCode = false;
            }

            return retCode;
        }
    }

    /**
     * No range check on id; true only when a row went, and errors reach the caller.
     */
    @Override
    public boolean deleteBookmark(int id) {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        return db.delete("bookmarks", "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * One transaction covers the whole list: returns its size, or 0 when anything fails and the
     * rollback keeps nothing. Updates for ids with no row still count; a null list throws inside
     * the try and also gives 0.
     */
    @Override
    public int saveBookmarks(List<HistoryItem> bookmarks) {
        SQLiteDatabase db = this.dbHelper.getDatabase();
        int count = 0;

        try {
            db.beginTransaction();
            // Shared by all rows, so each branch clears it; otherwise an insert's timestamps would
            // leak into a later update.
            ContentValues cv = new ContentValues();
            Iterator bookmarkIterator = bookmarks.iterator();

            while(true) {
                if (!bookmarkIterator.hasNext()) {
                    db.setTransactionSuccessful();
                    count = bookmarks.size();
                    break;
                }

                HistoryItem bm = (HistoryItem)bookmarkIterator.next();
                // Known rows are updated in place; new ones replace any row with the same url.
                if (bm.getId() > 0) {
                    cv.clear();
                    cv.put("url", bm.getUrl());
                    cv.put("title", bm.getTitle());
                    cv.put("folder", bm.getFolder());
                    cv.put("clickTimes", bm.getOrder());
                    db.update("bookmarks", cv, "id = ?", new String[]{String.valueOf(bm.getId())});
                } else {
                    // The exact-url delete stops a re-saved bookmark being duplicated; the
                    // replacement gets a new id and fresh timestamps.
                    db.delete("bookmarks", "url = ?", new String[]{bm.getUrl()});
                    cv.clear();
                    cv.put("url", bm.getUrl());
                    cv.put("title", bm.getTitle());
                    cv.put("folder", bm.getFolder());
                    cv.put("clickTimes", bm.getOrder());
                    long now = System.currentTimeMillis() / 1000L;
                    cv.put("updated_at", now);
                    cv.put("created_at", now);
                    db.insert("bookmarks", null, cv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Returns up to limit matches, highest id first, with no cap when limit is 0 or less. Null or
     * blank keywords give an empty list, and a non-empty folder confines the search. Items carry
     * the R.drawable.b7 resource but no order; errors return the rows read so far.
     */
    @Override
    public List<HistoryItem> searchBookmarks(String keyword, String folder, int limit) {
        ArrayList list = new ArrayList();
        if (keyword != null) {
            keyword = keyword.trim();
            if (keyword.isEmpty()) {
                return list;
            } else {
                // Match inside urls and titles, or at the start of a title.
                keyword = "%_" + keyword + "%";
                // For news this gives %_news% for url and title, which needs at least one
                // character before news, and news% for titles that begin with it.
                String likeWord2 = keyword.substring(2);
                String[] args;
                String where;
                // The parentheses in the folder branch keep the folder test applied to all three
                // alternatives.
                if (folder != null && !folder.isEmpty()) {
                    args = new String[]{folder, keyword, keyword, likeWord2};
                    where = "folder = ? and (url like ? or title like ? or title like ?)";
                } else {
                    args = new String[]{keyword, keyword, likeWord2};
                    where = "url like ? or title like ? or title like ?";
                }

                Cursor cursor = null;

                try {
                    SQLiteDatabase db = this.dbHelper.getDatabase();
                    cursor = db.query("bookmarks", new String[]{"id", "url", "title", "folder"}, where, args, null, null, "id desc", limit <= 0 ? null : String.valueOf(limit));

                    while (cursor.moveToNext()) {
                        HistoryItem item = new HistoryItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), R.drawable.b7);
                        item.setFolder(cursor.getString(3));
                        list.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                }

                return list;
            }
        } else {
            return list;
        }
    }
}
