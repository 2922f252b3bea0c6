package app.download;

import app.core.transfer.db.entity.DownloadRecord;

/**
 * 任务工厂：根据任务描述创建 DownloadTask 实例
 */
public interface TaskFactory {

    /**
     * 根据任务描述创建下载任务实例
     */
    DownloadTask createTask(DownloadRecord task);
}
