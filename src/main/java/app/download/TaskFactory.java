package app.download;


/**
 * 任务工厂：根据任务描述创建 DownloadTask 实例
 */
public interface TaskFactory {

    /**
     * 根据任务描述创建下载任务实例
     */
    DownloadTask createTask(app.download.db.model.DownloadTask task);
}
