package app.download;

import java.util.concurrent.Callable;

/**
 * 下载任务：在后台线程池执行下载，通过 cancel() 中断
 */
public interface DownloadTask extends Callable<DownloadResult> {

    /**
     * 取消下载（如用户暂停）
     */
    void cancel();
}
