/*
 * Declares the task and chunk operations that CachedDownloadStore implements over a
 * DownloadDataSource, matching it except that updateChunk takes a whole chunk instead of an id and
 * count.
 */
package app.download.db;

import app.download.db.model.DownloadTask;
import app.download.db.model.DownloadChunk;

import java.util.List;

public interface DownloadStore {

    List<DownloadTask> getAllTasks();

    boolean updateTask(DownloadTask newTask);

    boolean deleteTask(long taskId);

    DownloadTask getTaskByUrl(String url);

    DownloadTask getTaskById(long taskId);

    long insertTask(DownloadTask task);

    List<DownloadChunk> getChunks(long taskId);

    boolean insertChunks(List<DownloadChunk> chunks);

    boolean updateTasks(List<DownloadTask> tasks);

    boolean deleteChunks(long taskId);

    boolean hasTasksInStates(int[] states);

    List<DownloadTask> getTasksByStates(int[] states);

    boolean resetChunks(long taskId);

    boolean updateChunk(DownloadChunk chunkToUpdate);

}
