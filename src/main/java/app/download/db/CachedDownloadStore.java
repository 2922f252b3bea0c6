/*
 * Wraps a DownloadDataSource, passing every task call straight through while keeping an in-memory
 * map from task id to that task's chunk list, so repeated getChunks calls skip the data source.
 * Chunk writes go to the source, and the cache is then dropped or patched. getChunks hands out the
 * cached list itself, so later resets and updates show through lists callers already hold.
 */
package app.download.db;

import app.download.db.model.DownloadChunk;
import app.download.db.model.DownloadTask;

import java.util.HashMap;
import java.util.List;

public class CachedDownloadStore implements DownloadStore {


    private final DownloadDataSource source;
    /**
     * Only non-null lists from the source are stored, so a task with no chunks is queried again on
     * every getChunks call.
     */
    private final HashMap<Long, List<DownloadChunk>> chunkCache = new HashMap<>();

    public CachedDownloadStore(DownloadDataSource source) {
        this.source = source;
    }


    @Override
    public List<DownloadTask> getAllTasks() {
        return source.getAllTasks();
    }

    @Override
    public boolean updateTask(DownloadTask newTask) {
        return source.updateTask(newTask);
    }

    @Override
    public boolean deleteTask(long taskId) {
        return source.deleteTask(taskId);
    }

    @Override
    public DownloadTask getTaskByUrl(String url) {
        return source.getTaskByUrl(url);
    }

    @Override
    public DownloadTask getTaskById(long taskId) {
        return source.getTaskById(taskId);
    }

    @Override
    public long insertTask(DownloadTask task) {
        return source.insertTask(task);
    }

    @Override
    public List<DownloadChunk> getChunks(long taskId) {
        List<DownloadChunk> downloadChunks = chunkCache.get(taskId);
        if (downloadChunks == null) {
            downloadChunks = source.getChunks(taskId);
            if (downloadChunks != null) {
                chunkCache.put(taskId, downloadChunks);
            }
        }
        return downloadChunks;
    }

    @Override
    public boolean insertChunks(List<DownloadChunk> chunks) {
        // Entries for every task id in the batch are dropped before the write, even if the insert
        // then fails, so the next getChunks reloads from the source.
        for (DownloadChunk chunk : chunks) {
            chunkCache.remove(chunk.getTaskId());
        }
        return source.insertChunks(chunks);
    }

    @Override
    public boolean updateTasks(List<DownloadTask> tasks) {
        return source.updateTasks(tasks);
    }

    @Override
    public boolean deleteChunks(long taskId) {
        // When the source deletes no rows (the task had none), the cached entry is left in place.
        if (source.deleteChunks(taskId)) {
            chunkCache.remove(taskId);
            return true;
        }
        return false;
    }

    @Override
    public boolean hasTasksInStates(int[] states) {
        return source.hasTasksInStates(states);
    }

    @Override
    public List<DownloadTask> getTasksByStates(int[] states) {
        return source.getTasksByStates(states);
    }

    @Override
    public boolean resetChunks(long taskId) {
        // The cached chunk objects are zeroed only after the source reports changed rows, so a
        // failed reset leaves both sides unchanged.
        if (!source.resetChunks(taskId)) {
            return false;
        }
        List<DownloadChunk> cached = chunkCache.get(taskId);
        if (cached != null) {
            for (DownloadChunk chunk : cached) {
                chunk.setDownloaded(0L);
            }
        }
        return true;
    }

    @Override
    public boolean updateChunk(DownloadChunk chunkToUpdate) {
        // Only the downloaded count reaches the source, but the cached entry with the same id is
        // replaced by the caller's whole object.
        if (!source.updateChunkDownloaded(chunkToUpdate.getId(), chunkToUpdate.getDownloaded())) {
            return false;
        }

        List<DownloadChunk> cached = chunkCache.get(chunkToUpdate.getTaskId());
        if (cached != null) {
            for (int i = 0; i < cached.size(); i++) {
                DownloadChunk chunk = cached.get(i);
                if (chunk.getId() == chunkToUpdate.getId()) {
                    cached.set(i, chunkToUpdate);
                    break;
                }
            }
        }

        return true;
    }
}
