/*
 * Pairs a chunk with the outcome of one worker run: code 1 for success, 2 for failure with its
 * DownloadError. The coordinator checks isError() and uses getChunk() to build a new worker for a
 * retryable failure.
 */
package app.download;

import app.download.db.model.DownloadChunk;

/**
 * 分段下载结果
 */
public class ChunkResult {

    private final int code;
    private final DownloadChunk chunk;
    private final DownloadError error;

    public ChunkResult(DownloadChunk chunk, int code) {
        this(chunk, code, null);
    }

    public ChunkResult(DownloadChunk chunk, int code, DownloadError error) {
        this.chunk = chunk;
        this.code = code;
        this.error = error;
    }

    public static ChunkResult failure(DownloadChunk chunk, DownloadError error) {
        return new ChunkResult(chunk, 2, error);
    }

    public static ChunkResult success(DownloadChunk chunk) {
        return new ChunkResult(chunk, 1);
    }

    /**
     * @return 分段任务
     */
    public DownloadChunk getChunk() {
        return chunk;
    }

    /**
     * @return 错误信息
     */
    public DownloadError getError() {
        return error;
    }

    public boolean isError() {
        // Only code 2 counts as an error; the two-argument constructor can store any other code.
        return code == 2;
    }

    @Override
    public String toString() {
        return "DownloadChunkResult{" +
                "code=" + code +
                ", error=" + error +
                '}';
    }
}
