/*
 * Runs download records from the record store with up to three downloads active at once, keeping
 * running tasks in a map keyed by record id. fillSlots reads records with status 95 or 90, orders
 * them, creates each task through the factory and submits it to the executor until three run.
 * Status changes reach onStatusChanged through the listener registered in the constructor: a
 * terminal or paused status frees the slot and refills. Restart or requeue requests for a running
 * task are parked in afterStop and carried out in that callback once the task has left the map.
 */
package app.download;

import app.download.core.DownloadConfig;
import app.download.core.TaskExecutors;
import app.download.db.DownloadStore;
import app.download.db.entity.TaskStatus;
import app.download.listener.ProgressListener;
import app.download.log.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载队列：管理任务队列、并发控制与状态变更
 */
public class DownloadQueue {

    private final TaskFactory factory;
    private final TaskExecutors executor;
    private final DownloadStore recordStore;
    private final ProgressListener dispatcher;
    private final HashMap<Long, DownloadTask> tasks = new HashMap<>();
    /**
     * Records to restart (true) or queue again (false) once their cancelled downloader has stopped.
     */
    private final HashMap<Long, Boolean> afterStop = new HashMap<>();

    public DownloadQueue(TaskFactory factory, TaskExecutors executor,
                         DownloadStore recordStore,
                         ProgressListener dispatcher) {
        this.factory = factory;
        this.executor = executor;
        this.recordStore = recordStore;
        this.dispatcher = dispatcher;
        register();

    }

    private void register() {
        dispatcher.addListener(this::onStatusChanged);
    }

    /**
     * Status 95 also frees the map entry but does not refill here, since a refill would read this
     * same record again as waiting.
     */
    private void onStatusChanged(app.download.db.model.DownloadTask record, int oldStatus, int newStatus) {
        AppLogger.info("DownloadQueue", "task: " + record.getName() + ", status: " + oldStatus + "->" + newStatus);
        if (TaskStatus.isTerminal(newStatus) || TaskStatus.isPaused(newStatus)) {
            tasks.remove(record.getId());
            fillSlots();
        } else if (newStatus == 95) {
            tasks.remove(record.getId());
        }
        // A restart, or a resume of a cancelled task, asked for while it ran goes ahead once the
        // task has stopped.
        Boolean restarting = tasks.containsKey(record.getId()) ? null : afterStop.remove(record.getId());
        if (restarting != null && restarting) {
            restart(record.getId());
        } else if (restarting != null && newStatus == 80) {
            markWaiting(record.getId());
        }
    }

    /**
     * 从排队中的任务补足并发数（最多同时运行 3 个），返回运行中的任务数
     */
    private int fillSlots() {
        // Already full means nothing is read from the store.
        int activeCount = tasks.size();
        if (activeCount >= 3) return activeCount;
        List<app.download.db.model.DownloadTask> waiting = recordStore.getTasksByStates(
                new int[]{95, 90}
        );
        // 状态值小的优先，状态相同时优先级高的优先
        Collections.sort(waiting, (a, b) -> {
            if (a.getStatus() != b.getStatus()) {
                return a.getStatus() <= b.getStatus() ? -1 : 1;
            }

            if (a.getPriority() != b.getPriority()) {
                return a.getPriority() >= b.getPriority() ? -1 : 1;
            }
            return 0;
        });
        for (app.download.db.model.DownloadTask r : waiting) {
            // Records already running are skipped so a record is never submitted twice.
            if (tasks.containsKey(r.getId())) continue;
            DownloadTask task = factory.createTask(r);
            tasks.put(r.getId(), task);
            executor.getExecutorService().submit(task);
            activeCount++;
            if (activeCount >= 3) break;
        }
        return activeCount;
    }

    /**
     * 删除任务：取消下载（若有）、删除分块与记录
     */
    public boolean remove(long taskId) {
        // A running task is cancelled first, then its chunks and record are deleted.
        if (tasks.containsKey(taskId)) {
            if (!pause(taskId)) return false;
        }
        app.download.db.model.DownloadTask record = this.recordStore.getTaskById(taskId);
        // A record that is already gone counts as removed.
        if (record == null) return true;
        this.recordStore.deleteChunks(taskId);
        this.recordStore.deleteTask(taskId);
        return true;
    }

    /**
     * 构建任务
     */
    public DownloadTask buildTask(app.download.db.model.DownloadTask task) {
        // The downloader gets its collaborators from the DownloadConfig instance, not from this
        // queue's factory and executor.
        DownloadConfig cfg = DownloadConfig.getInstance();
        return new SegmentedDownloader(
                cfg.getTaskExecutors(),
                task,
                cfg.getDownloadStore(),
                cfg.getFileStore(),
                cfg.getNetworkMonitor(),
                cfg.getProgressListener()
        );
    }

    /**
     * 保存任务记录
     */
    public long insertRecord(app.download.db.model.DownloadTask task) {
        long id = this.recordStore.insertTask(task);
        // A non-positive id from the store is reported as 0 and nothing is scheduled.
        if (id <= 0) {
            return 0;
        }
        task.setId(id);
        // The new record may start at once if its status is 90 or 95 and a slot is free.
        this.fillSlots();
        return id;
    }

    /**
     * 是否存在排队等待调度的任务
     */
    public boolean hasQueuedTasks() {
        return this.recordStore.hasTasksInStates(new int[]{
                90, 95
        });
    }

    public boolean hasActiveTasks() {
        return !tasks.isEmpty();
    }

    /**
     * 暂停单个任务
     */
    public boolean pause(long taskId) {
        DownloadTask task = tasks.get(taskId);
        // For a task that is not running, only a non-terminal record is changed to 80 and
        // announced; the result is true either way.
        if (task == null) {
            // 任务未在运行，直接更新数据库
            app.download.db.model.DownloadTask record = recordStore.getTaskById(taskId);
            if (record != null && !TaskStatus.isTerminal(record.getStatus())) {
                int status = record.getStatus();
                record.setStatus(80);
                recordStore.updateTask(record);
                // 通知 UI 状态变更
                dispatcher.notifyStatusChanged(record, status, 80);
            }
            return true;
        }
        task.cancel();
        // Cancelling drops any parked restart or requeue, so a pause overrides an earlier request.
        afterStop.remove(taskId);
        return true;
    }

    /**
     * 暂停所有任务（包括未在运行的任务）
     */
    public boolean pauseAll() {
        // Records not running with a pausable status are set to 80 in one batch update, without
        // status notifications.
        List<app.download.db.model.DownloadTask> pausedTasks = recordStore.getAllTasks();
        List<app.download.db.model.DownloadTask> needUpdate = new ArrayList<>();
        for (app.download.db.model.DownloadTask r : pausedTasks) {
            // Skip actively downloading tasks, they will be cancelled below
            if (tasks.containsKey(r.getId())) continue;
            if (TaskStatus.isPausable(r.getStatus())) {
                r.setStatus(80);
                needUpdate.add(r);
            }
        }
        if (needUpdate.size() > 0) {
            recordStore.updateTasks(needUpdate);
        }

        // Cancel actively downloading tasks
        if (!tasks.isEmpty()) {
            for (Map.Entry<Long, DownloadTask> e : tasks.entrySet()) {
                e.getValue().cancel();
            }
            // The store is updated before cancelling, so any refill triggered by a cancelled task
            // reads the new statuses.
            // Each map entry stays until its task's status callback; no pending resume is kept.
            afterStop.clear();
        }
        return true;
    }

    /**
     * 重启任务：清空已下载内容从头开始 + 进入队列
     */
    public boolean restart(long taskId) {
        if (tasks.containsKey(taskId)) {
            if (!pause(taskId)) {
                return false;
            }
            // The downloader stores its task as it stops, so the restart waits for its callback.
            afterStop.put(taskId, true);
            return true;
        }
        app.download.db.model.DownloadTask task = this.recordStore.getTaskById(taskId);
        if (task == null) return false;
        // Clears the ETag and range support, so the download starts from the beginning.
        task.putHeader("ETag", null);
        task.setRangeSupported(false);
        task.setMaxRetries(8);
        if (!this.recordStore.updateTask(task)) return false;
        // A task that stopped before its chunks were stored has none to delete.
        if (!this.recordStore.deleteChunks(taskId) && this.recordStore.getChunks(taskId) != null) return false;
        return this.markWaiting(taskId);
    }

    /**
     * 标记为等待中，并尝试自动调度
     */
    public boolean markWaiting(long taskId) {
        if (tasks.get(taskId) != null) {
            // If it was cancelled, it is queued again once it has stopped.
            afterStop.putIfAbsent(taskId, false);
            return true;
        }

        app.download.db.model.DownloadTask task = this.recordStore.getTaskById(taskId);
        if (task == null) return false;

        int status = task.getStatus();
        // Records already at 90 or 95 keep their status and no notification is sent.
        if (status != 90 && status != 95) {
            task.setStatus(90);
            this.recordStore.updateTask(task);
            dispatcher.notifyStatusChanged(task, status, 90);
        }
        this.fillSlots();
        return true;
    }

    /**
     * 启动队列中的下一个任务
     */
    public boolean startNext() {
        // True when at least one task is running after the refill, including tasks that were
        // already running.
        return fillSlots() > 0;
    }
}
