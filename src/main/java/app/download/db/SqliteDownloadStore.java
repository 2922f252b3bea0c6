/*
 * Persists download tasks and their chunks in a SQLite database with a tasks table and a chunks
 * table linked by task_id. Private helpers map DownloadTask and DownloadChunk objects to
 * ContentValues and back from Cursor rows, storing task headers as JSON text. Data methods open
 * the writable database and run one query, update, insert or delete, or a transaction of them,
 * with boolean results meaning some row, or for batches every item, succeeded. Read methods log
 * exceptions and return what they collected, or null, instead of throwing.
 */
package app.download.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.download.db.model.DownloadChunk;
import app.download.db.model.DownloadTask;

public class SqliteDownloadStore extends SQLiteOpenHelper implements DownloadDataSource {

    public SqliteDownloadStore(Context context) {
        // Opens the database named "downloader" at schema version 3, so a stored version below 3
        // triggers onUpgrade on first open.
        super(context, "downloader", null, 3);
    }

    private Map<String, String> parseHeaders(String headerText) {
        if (headerText == null || headerText.isEmpty()) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        try {
            JSONObject headersJson = new JSONObject(headerText);
            Iterator<String> it = headersJson.keys();
            while (it.hasNext()) {
                String key = it.next();
                // optString returns the value as text, so numeric or boolean JSON values come back
                // in string form.
                String value = headersJson.optString(key);
                if (key.isEmpty()) {
                    continue;
                }
                headers.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (headers.isEmpty()) {
            return null;
        }
        return headers;
    }

    /**
     * A null or empty map is stored as SQL NULL rather than "{}", and parseHeaders reads both back
     * as null.
     */
    private String serializeHeaders(Map<String, String> headers) {
        if (headers == null || headers.size() <= 0) {
            return null;
        }
        JSONObject json = new JSONObject(headers);
        return json.toString();
    }

    /**
     * Builds a chunk from the cursor's current row by column name; the flags column is not read
     * back.
     */
    @SuppressLint("Range")
    private DownloadChunk cursorToChunk(Cursor cursor) {
        DownloadChunk chunk = new DownloadChunk();
        chunk.setId(cursor.getLong(cursor.getColumnIndex("id")));
        chunk.setTaskId(cursor.getLong(cursor.getColumnIndex("task_id")));
        chunk.setStart(cursor.getLong(cursor.getColumnIndex("start")));
        chunk.setLength(cursor.getLong(cursor.getColumnIndex("length")));
        chunk.setDownloaded(cursor.getLong(cursor.getColumnIndex("downloaded")));
        return chunk;
    }


    private ContentValues chunkToValues(DownloadChunk chunk) {
        ContentValues contentValues = new ContentValues();
        // An id of 0 is left out so SQLite assigns the next AUTOINCREMENT id on insert.
        if (chunk.getId() != 0) contentValues.put("id", chunk.getId());
        contentValues.put("task_id", chunk.getTaskId());
        contentValues.put("start", chunk.getStart());
        contentValues.put("length", chunk.getLength());
        contentValues.put("downloaded", chunk.getDownloaded());
        contentValues.put("flags", 0);
        return contentValues;
    }

    private ContentValues taskToValues(DownloadTask task) {
        ContentValues contentValues = new ContentValues();
        if (task.getId() != 0) contentValues.put("id", task.getId());
        contentValues.put("name", task.getName());
        contentValues.put("downloaded_size", task.getDownloadedBytes());
        contentValues.put("total_size", task.getTotalBytes());
        contentValues.put("state", task.getStatus());
        contentValues.put("error_message", task.getErrorMessage());
        contentValues.put("url", task.getUrl());
        contentValues.put("header", serializeHeaders(task.getHeaders()));
        contentValues.put("chunks", task.getConcurrency());
        contentValues.put("path", task.getDirectory());
        // file_uri holds the Uri's string when one is set and the plain file path otherwise.
        contentValues.put("file_uri", task.getUri() == null ? task.getFilePath() : task.getUri().toString());
        contentValues.put("mimetype", task.getMimeType());
        contentValues.put("priority", task.getPriority());
        contentValues.put("flags", task.getFlags());
        contentValues.put("created_at", task.getCreatedAt());
        contentValues.put("updated_at", task.getUpdatedAt());
        return contentValues;
    }

    private SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    /**
     * Returns null for null or empty input; {3} gives "state = 3" and {1,2,4} gives "state in
     * (1,2,4)", with the ints written into the SQL text rather than bound.
     */
    private String buildStateClause(int[] states) {
        if (states == null || states.length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("state");
        if (states.length == 1) {
            sb.append(" = ");
            sb.append(states[0]);
        } else {
            sb.append(" in (");
            for (int i = 0; i < states.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(states[i]);
            }
            sb.append(')');
        }
        return sb.toString();
    }

    @SuppressLint("Range")
    private DownloadTask cursorToTask(Cursor cursor) {
        DownloadTask task = new DownloadTask();
        task.setId(cursor.getLong(cursor.getColumnIndex("id")));
        task.setName(cursor.getString(cursor.getColumnIndex("name")));
        task.setDownloadedBytes(cursor.getLong(cursor.getColumnIndex("downloaded_size")));
        task.setTotalBytes(cursor.getLong(cursor.getColumnIndex("total_size")));
        task.setStatus(cursor.getInt(cursor.getColumnIndex("state")));
        task.setErrorMessage(cursor.getString(cursor.getColumnIndex("error_message")));
        task.setUrl(cursor.getString(cursor.getColumnIndex("url")));
        task.setHeaders(parseHeaders(cursor.getString(cursor.getColumnIndex("header"))));
        task.setConcurrency(cursor.getInt(cursor.getColumnIndex("chunks")));
        task.setDirectory(cursor.getString(cursor.getColumnIndex("path")));

        // The raw text is kept beside the parsed Uri because taskToValues may have stored a plain
        // file path here.
        String file_uri = cursor.getString(cursor.getColumnIndex("file_uri"));
        task.setUri(file_uri == null ? null : Uri.parse(file_uri));

        task.setFileUriString(file_uri);
        task.setMimeType(cursor.getString(cursor.getColumnIndex("mimetype")));
        task.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        task.setFlags(cursor.getInt(cursor.getColumnIndex("flags")));
        task.setCreatedAt(cursor.getLong(cursor.getColumnIndex("created_at")));
        task.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("updated_at")));
        return task;
    }

    @Override
    public List<DownloadTask> getAllTasks() {
        List<DownloadTask> tasks = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        // With no selection and created_at DESC, all tasks come back newest first; a failure part
        // way returns the tasks read so far.
        try (Cursor cursor = db.query("tasks", null, null, null, null, null, "created_at DESC")) {
            while (cursor.moveToNext()) {
                tasks.add(cursorToTask(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tasks;
    }

    @Override
    public boolean updateTask(DownloadTask newTask) {
        SQLiteDatabase db = openDatabase();
        // The passed task's updatedAt is stamped in seconds before the write; true only when a row
        // with its id exists.
        newTask.setUpdatedAt(System.currentTimeMillis() / 1000);
        return db.update("tasks", taskToValues(newTask), "id = ?", new String[]{String.valueOf(newTask.getId())}) > 0;
    }

    @Override
    public boolean deleteTask(long taskId) {
        SQLiteDatabase db = openDatabase();
        return db.delete("tasks", "id = ?", new String[]{String.valueOf(taskId)}) > 0;
    }

    @Override
    public DownloadTask getTaskByUrl(String url) {
        // Null or empty URLs return null without a query, and only the first matching row is used
        // if several tasks share a URL.
        if (url == null || url.isEmpty()) {
            return null;
        }
        SQLiteDatabase db = openDatabase();
        DownloadTask task = null;
        try (Cursor cursor = db.query("tasks", null, "url = ?", new String[]{url}, null, null, null)) {
            if (cursor.moveToNext()) {
                task = cursorToTask(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    @Override
    public DownloadTask getTaskById(long taskId) {
        SQLiteDatabase db = openDatabase();
        DownloadTask task = null;
        try (Cursor cursor = db.query("tasks", null, "id = '" + taskId + "'", null, null, null, null)) {
            if (cursor.moveToNext()) {
                task = cursorToTask(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    @Override
    public long insertTask(DownloadTask task) {
        SQLiteDatabase db = openDatabase();
        // Both timestamps get the same second; the result is the new row id or -1 when the insert
        // is rejected, and the task's own id is not set here.
        long now = System.currentTimeMillis() / 1000;
        task.setCreatedAt(now);
        task.setUpdatedAt(now);
        return db.insert("tasks", null, taskToValues(task));
    }

    @Override
    public List<DownloadChunk> getChunks(long taskId) {
        List<DownloadChunk> chunks = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        try (Cursor cursor = db.query("chunks", null, "task_id= ?", new String[]{String.valueOf(taskId)}, null, null, null)) {
            while (cursor.moveToNext()) {
                chunks.add(cursorToChunk(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No rows gives null rather than an empty list, and CachedDownloadStore does not cache a
        // null result.
        return chunks.isEmpty() ? null : chunks;
    }

    @Override
    public boolean insertChunks(List<DownloadChunk> chunks) {
        int successCount = 0;
        SQLiteDatabase db = openDatabase();
        try {
            // The transaction is marked successful even when single inserts return -1, so the rows
            // that did insert are committed; an exception instead rolls back the whole batch.
            db.beginTransaction();
            for (DownloadChunk chunk : chunks) {
                if (db.insert("chunks", null, chunkToValues(chunk)) > 0) {
                    successCount += 1;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        // True only if each chunk inserted, so an empty list returns true.
        return successCount == chunks.size();
    }

    @Override
    public boolean updateTasks(List<DownloadTask> tasks) {
        int successCount = 0;
        SQLiteDatabase db = openDatabase();
        try {
            db.beginTransaction();
            for (DownloadTask task : tasks) {
                // Tasks with id 0 or less are skipped and count as failures, and unlike updateTask
                // no updatedAt is stamped.
                if (task.getId() > 0 && db.update("tasks", taskToValues(task), "id = ?", new String[]{String.valueOf(task.getId())}) > 0) {
                    successCount += 1;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return successCount == tasks.size();
    }

    @Override
    public boolean deleteChunks(long taskId) {
        SQLiteDatabase db = openDatabase();
        // False when the task had no chunk rows; deleteTask leaves chunk rows in place, so both
        // calls are needed to remove a task fully.
        return db.delete("chunks", "task_id = ?", new String[]{String.valueOf(taskId)}) > 0;
    }

    @Override
    public boolean hasTasksInStates(int[] states) {
        if (states == null || states.length <= 0) {
            return false;
        }
        SQLiteDatabase db = openDatabase();
        boolean found = false;
        try {
            // Only the id column is fetched, since the answer is just whether a first row exists.
            Cursor cursor = db.query("tasks", new String[]{"id"}, buildStateClause(states), null, null, null, null);
            found = cursor.moveToNext();
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    @Override
    public List<DownloadTask> getTasksByStates(int[] states) {
        List<DownloadTask> tasks = new ArrayList<>();
        if (states == null || states.length <= 0) {
            return tasks;
        }
        SQLiteDatabase db = openDatabase();
        // Oldest tasks come first; null or empty states give an empty list, not every task.
        try (Cursor cursor = db.query("tasks", null, buildStateClause(states), null, null, null, "created_at ASC")) {
            while (cursor.moveToNext()) {
                tasks.add(cursorToTask(cursor));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tasks;
    }

    @Override
    public boolean resetChunks(long taskId) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("downloaded", 0);
        // Zeroes downloaded on all of the task's chunks; false when the task has none.
        return db.update("chunks", values, "task_id = ?", new String[]{String.valueOf(taskId)}) > 0;
    }

    @Override
    public boolean updateChunkDownloaded(long chunkId, long downloaded) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        // False if no chunk has this id.
        return db.update("chunks", values, "id = ?", new String[]{String.valueOf(chunkId)}) > 0;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version 3 schema; name is the only NOT NULL column and both timestamps
        // default to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, url TEXT, header TEXT, mimetype TEXT, path TEXT, file_uri TEXT, " +
                "downloaded_size INTEGER, total_size INTEGER, chunks INTEGER, priority INTEGER, " +
                "state INTEGER, error_message TEXT, flags INTEGER, updated_at INTEGER DEFAULT 0, " +
                "created_at INTEGER DEFAULT 0 ); ");

        db.execSQL("CREATE TABLE IF NOT EXISTS chunks (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "task_id INTEGER, start INTEGER, length INTEGER, downloaded INTEGER, flags INTEGER " +
                "); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 the tasks table is emptied, and the version 2 steps run after it.
        if (oldVersion == 1) {
            db.execSQL("DELETE FROM tasks");
        }
        // Version 1 and 2 stores get the error_message column and the chunks table added here to
        // match the schema onCreate builds.
        if (oldVersion <= 2) {
            String add1 = "ALTER TABLE tasks ADD COLUMN error_message Text;";
            db.execSQL(add1);
            db.execSQL("CREATE TABLE IF NOT EXISTS chunks (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "task_id INTEGER, start INTEGER, length INTEGER, downloaded INTEGER, flags INTEGER " +
                    "); ");
        }
    }
}
