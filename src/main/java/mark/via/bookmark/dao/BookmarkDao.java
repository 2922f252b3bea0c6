/*
 * Declares the bookmark store: listing by folder or in full, lookup by url, id or keyword, single
 * and batch saves, edits and deletes, folder rename and delete, reordering within a folder, and a
 * raw cursor query.
 */
package mark.via.bookmark.dao;

import android.database.Cursor;

import java.util.List;

import mark.via.model.HistoryItem;

public interface BookmarkDao {
    List<HistoryItem> getBookmarksByFolder(String folder);

    List<HistoryItem> getAllBookmarks();

    boolean reorderBookmarks(String folder, int fromPosition, int toPosition);

    HistoryItem findBookmarkByUrl(String url);

    List<HistoryItem> listFolderEntries(String currentFolder);

    List<String> getFolderNames();

    boolean deleteFolder(String folderName);

    void renameFolder(String oldName, String newName);

    /**
     * In the SQLite implementation the result is the new row id, or -1 when nothing was stored.
     */
    int insertBookmark(HistoryItem bookmark);

    Cursor queryBookmarks(String[] columns, String selection, String[] selectionArgs, String groupBy);

    boolean deleteBookmarksByUrl(String url);

    HistoryItem getBookmarkById(int id);

    boolean updateBookmark(int id, String url, String title, String folder);

    boolean deleteBookmark(int id);

    int saveBookmarks(List<HistoryItem> bookmarks);

    List<HistoryItem> searchBookmarks(String keyword, String folder, int limit);
}
