/*
 * A cancellable chunk worker run on an executor, yielding a ChunkResult.
 */
package app.download;

import java.util.concurrent.Callable;

/**
 * 分段下载任务接口
 */
public interface ChunkTask extends Callable<ChunkResult> {

    void cancel();

}
