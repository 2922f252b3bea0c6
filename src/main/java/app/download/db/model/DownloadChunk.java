/*
 * Plain holder for one chunk row; downloaded and speed are volatile so that a worker's writes are
 * seen by the threads that read progress.
 */
package app.download.db.model;

/**
 * One byte range of a task's file, downloaded by one worker. The store keeps start, length and the
 * downloaded count; the worker updates the count and the speed on the same object.
 */
public class DownloadChunk {

    private long id;
    private long taskId;
    private long start;
    /**
     * 0 while the length is unknown (one chunk reading the whole body).
     */
    private long length;
    /**
     * volatile gives visibility only, so a read-then-write of this count from two threads is not
     * atomic.
     */
    private volatile long downloaded;
    private volatile long speed;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * Where the chunk begins in the file.
     */
    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /**
     * The last byte of the chunk (inclusive, as a Range header wants it).
     */
    public long getEnd() {
        // Example: start 1000 with length 500 gives 1499, so the Range header reads
        // bytes=1000-1499; with length 0 the result is start - 1.
        return start + length - 1;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }
}
