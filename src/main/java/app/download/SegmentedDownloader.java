/*
 * Runs one whole download task. call() first fetches file information once, fixing the type, name,
 * length, range support, ETag, Referer and connection count in the task. downloadInParallel then
 * loads or creates the task's chunks in the store, sizes the file and runs one ChunkDownloader per
 * chunk on the download executor for up to eight rounds, retrying chunks whose errors are
 * retryable. The info request's connection may be kept in pendingConnection and handed to a lone
 * chunk, and activeChunks exposes running workers so cancel() can reach them from another thread.
 * The outcome is mapped to a task status reported through the progress listener.
 */
package app.download;

import app.download.db.DownloadStore;
import app.download.db.model.DownloadChunk;
import app.download.db.model.DownloadTask;
import app.download.db.entity.TaskStatus;

import app.download.log.AppLogger;
import app.download.core.TaskExecutors;
import app.download.listener.ProgressListener;
import app.download.http.HttpRequest;
import app.download.io.FileStore;
import app.download.io.FileWriter2;
import app.download.io.NetworkMonitor;
import app.download.util.FileUtils;
import app.download.util.MimeTypes;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

/**
 * 分段下载实现
 */
public class SegmentedDownloader implements app.download.DownloadTask {

    private static final String logTag = "e";

    private final TaskExecutors taskExecutors;
    private final DownloadTask task;
    private final ProgressListener progressListener;
    private final DownloadStore chunkDao;
    private final FileStore fileStore;
    private final NetworkMonitor networkMonitor;

    /**
     * Set by fetchFileInfo only when one connection will be used; call() disconnects it after the
     * download.
     */
    private HttpURLConnection pendingConnection = null;
    private volatile boolean cancelled = false;
    /**
     * Workers of the current round; null outside downloadInParallel, so cancel() then only sets
     * the flag.
     */
    private volatile List<ChunkTask> activeChunks = null;

    public SegmentedDownloader(TaskExecutors taskExecutors, DownloadTask task, DownloadStore chunkDao, FileStore fileStore, NetworkMonitor networkMonitor, ProgressListener listener) {
        this.taskExecutors = taskExecutors;
        this.task = task;
        this.progressListener = listener;
        this.chunkDao = chunkDao;
        this.fileStore = fileStore;
        this.networkMonitor = networkMonitor;
    }

    /**
     * Applies the task's stored headers. When changeReferer is set, any stored Referer is left out
     * and none is added; otherwise the task URL is added as Referer if none is stored.
     */
    private void addRequestHeaders(HttpURLConnection connection, boolean changeReferer) {
        boolean hasReferer = false;
        Map<String, String> headers = task.getHeaders();
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if ("Referer".equalsIgnoreCase(entry.getKey())) {
                    hasReferer = true;
                    if (changeReferer) continue;
                }
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (!hasReferer && !changeReferer) {
            connection.addRequestProperty("Referer", task.getUrl());
        }
    }

    /**
     * 分段下载
     */
    private DownloadError downloadInParallel() {
        // A cancel before any chunk is loaded returns at once without touching the store or the
        // file.
        if (isCancelled()) {
            return new DownloadError(1);
        }

        // Chunks stored by an earlier run carry their downloaded counts, which is what lets a
        // download resume.
        List<DownloadChunk> chunks = chunkDao.getChunks(task.getId());
        if (chunks == null || chunks.isEmpty()) {
            chunks = createChunks(task);
            // After a successful insert the list is read back from the store; if the insert
            // reports failure, the unsaved list is used as is.
            if (chunkDao.insertChunks(chunks)) {
                chunks = chunkDao.getChunks(task.getId());
            }
        }
        if (chunks == null) {
            return new DownloadError(12);
        }

        // The file is sized before any worker writes to it at its chunk offset.
        DownloadError result = prepareFile();
        if (result != null) {
            return result;
        }

        final int numChunks = chunks.size();
        List<ChunkTask> workers = new ArrayList<ChunkTask>();
        // One worker per chunk; a single chunk takes over the already open connection
        for (int i = 0; i < numChunks; i++) {
            DownloadChunk chunk = chunks.get(i);
            ChunkTask downloader = new ChunkDownloader(task, chunk, fileStore, networkMonitor, progressListener);
            // The open connection only fits a lone chunk covering the whole body; with more chunks
            // it stays unused. Either way call() closes it once the download ends.
            if (numChunks == 1 && this.pendingConnection != null) {
                ((ChunkDownloader) downloader).setReusedConnection(this.pendingConnection);
            }
            workers.add(downloader);
        }

        // Start to download
        int times = 0;
        int maxRetries = 8;
        // Zero means no limit yet; each failed chunk lowers it by one, so later rounds run fewer
        // workers at once.
        int maxConnections = 0;
        List<ChunkTask> retryList = new ArrayList<>();
        activeChunks = new CopyOnWriteArrayList<ChunkTask>();
        // Each pass is one round. Example: with four chunks of which three fail retryably, the
        // limit drops to 1, so round 2 runs one worker and defers two; if that one fails too, the
        // limit reaches 0 and round 3 runs all three.
        while (workers.size() > 0) {
            ++times;
            if (times > maxRetries) {
                break;
            }
            if (isCancelled()) {
                return new DownloadError(1);
            }
            retryList.clear();
            if (maxConnections <= 0 || maxConnections > workers.size()) {
                maxConnections = workers.size();
            } else {
                // Workers beyond the connection limit wait for the next round
                retryList.addAll(workers.subList(maxConnections, workers.size()));
            }
            // Cleared and refilled each round so cancel() only reaches workers of the current
            // round.
            activeChunks.clear();
            AppLogger.debug(logTag, "start downloading, times: %d, max connection: %d", times, maxConnections);

            List<Future<ChunkResult>> futures = new ArrayList<>();
            for (int i = 0; i < maxConnections; i++) {
                activeChunks.add(workers.get(i));
                // A cancel() that read the list before this worker was added has set the flag.
                if (cancelled) {
                    workers.get(i).cancel();
                }
                // Adding to activeChunks before submitting means every worker that can be running
                // is reachable by cancel().
                futures.add(taskExecutors.getDownloadExecutor().submit(workers.get(i)));
            }
            if (futures.size() <= 0) {
                result = new DownloadError(30);
                break;
            }
            workers.clear();
            // A round that holds workers back keeps the last error, so ending after round 8 with
            // chunks left is never a success.
            if (retryList.isEmpty()) {
                result = null;
            }
            boolean quit = false;
            for (Future<ChunkResult> future : futures) {
                // After a fatal error, remaining workers are interrupted rather than awaited.
                if (quit) {
                    future.cancel(true);
                    continue;
                }
                ChunkResult chunkResult = null;
                try {
                    chunkResult = future.get();
                } catch (Exception e) {
                    // A worker that threw, or an interrupted wait (a cancel), leaves its chunk
                    // undone, so the download fails.
                    result = new DownloadError(e instanceof InterruptedException ? 1 : 31, e);
                    quit = true;
                }
                // A failed chunk's own error becomes the round's result; a retryable one gets a
                // fresh worker for the same chunk object, which keeps its downloaded count and so
                // resumes.
                if (chunkResult != null && chunkResult.isError()) {
                    maxConnections--;
                    result = chunkResult.getError();
                    AppLogger.debug(logTag, "chunk download error: %s", result);
                    if (chunkResult.getError() != null && chunkResult.getError().isRetryable()) {
                        AppLogger.debug(logTag, "retry chunk: %d-%d", chunkResult.getChunk().getId(), chunkResult.getChunk().getTaskId());
                        workers.add(new ChunkDownloader(task, chunkResult.getChunk(), fileStore, networkMonitor, progressListener));
                    } else {
                        quit = true;
                    }
                }
            }
            AppLogger.debug(logTag, "canceling: %s", quit);
            if (quit) {
                break;
            }
            // Deferred workers join the retried ones for the next round.
            workers.addAll(retryList);
        }

        activeChunks = null;
        // Null when every chunk finished; after 8 rounds, the error of the last failed
        // chunk.
        return result;
    }

    /**
     * 获取文件信息
     */
    private DownloadError fetchFileInfo() {
        if (!networkMonitor.isNetworkAvailable()) {
            return new DownloadError(32);
        }
        // Each pass starts from the original URL; onRedirect replaces the task URL with each
        // redirect target, so after success the task holds the final location.
        final String source = task.getUrl();
        // One-element arrays carry values out of the callback. changeReferer turns true when a
        // response asks for a repeat without Referer, and false again once that repeat is parsed.
        final boolean[] changeReferer = new boolean[1];
        final DownloadError[] errors = new DownloadError[1];
        do {
            task.setUrl(source);
            HttpRequest request;
            try {
                request = new HttpRequest(task.getUrl());
            } catch (MalformedURLException e) {
                errors[0] = new DownloadError(21, e);
                break;
            } catch (GeneralSecurityException e) {
                errors[0] = new DownloadError(22, e);
                break;
            }

            request.setFollowRedirects(false);
            request.setCallback(new HttpRequest.Callback() {

                @Override
                public void onRedirect(String redirectUrl, boolean permanent) {
                    task.setUrl(redirectUrl);
                }

                @Override
                public void configure(HttpURLConnection connection) {
                    addRequestHeaders(connection, changeReferer[0]);
                }

                @Override
                public void onFailure(IOException ioe) {
                    if (ioe instanceof SocketTimeoutException) {
                        errors[0] = new DownloadError(23); // Timeouts are InterruptedIOExceptions too
                    } else if (ioe instanceof InterruptedIOException) {
                        errors[0] = new DownloadError(1, ioe); // Request canceled
                    } else {
                        errors[0] = new DownloadError(20, ioe);
                    }
                }

                @Override
                public void onResponse(HttpURLConnection connection, int statusCode, String statusMessage) {
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_PARTIAL:
                            // The first pass may return true, which leaves the task unchanged and
                            // triggers a second request without Referer; on that pass retry is
                            // true, so the headers are stored and the loop ends.
                            changeReferer[0] = parseResponseHeaders(connection, changeReferer[0]);
                            if (isCancelled()) {
                                errors[0] = new DownloadError(1);
                            } else {
                                // The connection is kept only when the task ends up with one
                                // connection and no repeat is pending, so the single chunk can
                                // read its body instead of requesting again.
                                if (!changeReferer[0] && task.getConcurrency() == 1) {
                                    // Keep the connection for the single chunk download
                                    pendingConnection = connection;
                                }
                            }
                            break;
                        default:
                            errors[0] = DownloadError.httpError(statusCode, statusMessage);
                            break;
                    }
                }

                @Override
                public void onTooManyRedirects() {
                    errors[0] = new DownloadError(25);
                }
            });
            request.run();
        } while (changeReferer[0] && errors[0] == null);
        return errors[0];
    }

    private DownloadChunk createChunk(long taskId, long start, long length) {
        DownloadChunk chunk = new DownloadChunk();
        chunk.setTaskId(taskId);
        chunk.setStart(start);
        chunk.setLength(length);
        return chunk;
    }

    /**
     * Splits the task into chunks of equal size; the last chunk takes the remainder.
     */
    private List<DownloadChunk> createChunks(DownloadTask task) {
        AppLogger.debug(logTag, "generate chunks for task: %s", task.toString());

        List<DownloadChunk> chunks = new ArrayList<DownloadChunk>();
        // Generate a single chunk
        if (task.getTotalBytes() <= 0 || !task.isRangeSupported()) {
            // Length 0 marks a chunk that sends no Range and reads the body to its end.
            chunks.add(createChunk(task.getId(), 0, 0));
            return chunks;
        }

        // Example: 10000000 bytes over 3 connections give parts of 3333333 bytes starting at 0,
        // 3333333 and 6666666, the last taking 10000000 - 6666666 = 3333334.
        final long partSize = task.getTotalBytes() / task.getConcurrency();
        for (int i = 0; i < task.getConcurrency(); i++) {
            long startBytes = partSize * i;
            long numBytes = partSize;
            if (i == task.getConcurrency() - 1) {
                numBytes = task.getTotalBytes() - startBytes;
            }
            chunks.add(createChunk(task.getId(), startBytes, numBytes));
        }
        return chunks;
    }

    /**
     * Also true when the calling thread was interrupted.
     */
    private boolean isCancelled() {
        return cancelled || Thread.currentThread().isInterrupted();
    }

    /**
     * Notifies the listener only on an actual change, passing the old and new values.
     */
    private void updateStatus(int newStatus) {
        if (task.getStatus() == newStatus) {
            return;
        }
        final int oldStatus = task.getStatus();
        task.setStatus(newStatus);
        progressListener.notifyStatusChanged(task, oldStatus, newStatus);
    }

    /**
     * @return true if the request has to be repeated without a Referer header
     */
    private boolean parseResponseHeaders(HttpURLConnection connection, boolean retry) {
        // Reads type, name, length, range support, ETag and Referer from a 200 or 206 response
        // into the task and fixes its connection count; with retry false, a text-type response
        // needing a repeat returns true before anything is stored.
        long totalBytes;
        // find the semicolon in the content type (if any)
        final int mimeSplitPos;
        String contentType = connection.getContentType();
        if (contentType == null) {
            mimeSplitPos = -1;
        } else {
            mimeSplitPos = contentType.indexOf(';');
        }
        // Only a type with parameters is cut at the first semicolon and lower-cased, e.g.
        // "Text/Plain; charset=UTF-8" becomes "text/plain".
        if (mimeSplitPos > 0) {
            // need to trim the content type down
            contentType = contentType.substring(0, mimeSplitPos).trim().toLowerCase(Locale.ROOT);
        }
        String extension = MimeTypes.getExtension(contentType);
        // With no useful type, the extension is taken from the file name found in
        // Content-Disposition or the final URL, and a type is derived back from it.
        if (contentType == null || contentType.equals("application/octet-stream")) {
            String disposition = connection.getHeaderField("Content-Disposition");
            connection.getHeaderField("Content-Location");
            String locationPath = connection.getURL().toString();
            String fileName = FileUtils.getFileName(locationPath, disposition, null);
            int extPos = fileName.lastIndexOf('.');
            if (extPos >= 0) {
                extension = fileName.substring(extPos + 1);
                contentType = MimeTypes.fromExtension(extension, contentType);
            }
        }
        String referer = connection.getHeaderField("Referer");
        if (referer == null) {
            referer = "";
        }
        final boolean isTextType = FileUtils.isTextType(contentType, extension);
        // A text-type response with no Referer header, for a task not already typed text/html,
        // asks for a repeat without Referer.
        final boolean needRereferer = referer.isEmpty() && isTextType
                && !"text/html".equals(task.getMimeType());
        if (needRereferer && !retry) {
            return true;
        }
        // Only an auto-detected name is renamed, and only when the type changed. Example:
        // "get.php" with extension "pdf" becomes "get.pdf", and "download" becomes "download.pdf";
        // a "bin" or empty extension keeps the name.
        if (task.isNameAutoDetected() && contentType != null &&
                !contentType.equalsIgnoreCase(task.getMimeType())) {
            String fileName = task.getName();
            if (extension != null && !extension.isEmpty() && !"bin".equals(extension)) {
                int extPos = fileName.lastIndexOf('.');
                if (extPos >= 0) {
                    fileName = fileName.substring(0, extPos + 1) + extension;
                } else {
                    fileName = fileName + "." + extension;
                }
            }
            task.setName(fileName);
            task.setMimeType(contentType);
        }
        // With any Transfer-Encoding the length is unknown (-1); otherwise an absent or unparsable
        // Content-Length also gives -1, and Content-Range is then tried.
        String transferEncoding = connection.getHeaderField("Transfer-Encoding");
        if (transferEncoding == null) {
            try {
                totalBytes = Long.parseLong(connection.getHeaderField("Content-Length"));
            } catch (NumberFormatException e) {
                totalBytes = -1;
            }
        } else {
            // Ignore any existing Content-Length field
            totalBytes = -1;
        }
        task.setTotalBytes(totalBytes);
        if (task.getTotalBytes() == -1) {
            task.setTotalBytes(FileUtils.parseTotalLength(connection.getHeaderField("Content-Range")));
        }
        // Check whether it supports resume or not
        task.setRangeSupported("bytes".equalsIgnoreCase(connection.getHeaderField("Accept-Ranges")) || connection.getHeaderField("Content-Range") != null);
        // Text types are always read in one piece, with unknown length and no ranges, so they also
        // get a single chunk.
        if (isTextType) {
            task.setTotalBytes(-1L);
            task.setRangeSupported(false);
        }
        // The ETag is stored so chunk workers can send it as If-Match on resume.
        String etag = null;
        if ((etag = connection.getHeaderField("ETag")) != null && !etag.isEmpty()) {
            task.putHeader("ETag", etag);
        }
        // After a repeat the Referer entry is set to null; otherwise it records the response's
        // Referer or, failing that, the task URL.
        if (retry) {
            task.putHeader("Referer", null);
        } else if (referer.isEmpty()) {
            task.putHeader("Referer", task.getUrl());
        } else {
            task.putHeader("Referer", referer);
        }
        // Marks the info as fetched so a later call() skips this request.
        task.setInfoFetched(true);
        // One connection per full 512 KiB, capped by the requested count and at least 1. Example:
        // 1500000 bytes give 1500000 / 524288 = 2.86, floor 2, so a request for 4 connections
        // becomes 2.
        if (task.getTotalBytes() > 0 && task.isRangeSupported()) {
            // Limit the maximum connections
            int concurrency = Math.min(Math.max(1, task.getConcurrency()),
                    Math.max(1, (int) Math.floor(task.getTotalBytes() / (512.0f * 1024.0f))));
            task.setConcurrency(concurrency);
        } else {
            // Force using a single connection when the length is unknown or ranges are unsupported
            task.setConcurrency(1);
        }
        return false;
    }

    /**
     * Makes the file length match the expected full length and resets stored chunk progress when
     * the file is empty or the length is unknown; a failure to open gives 12, while later I/O
     * errors are only logged and null is returned.
     */
    private DownloadError prepareFile() {
        // Without range support or a known length the file is expected empty, as the body is read whole.
        long fullLength = task.isRangeSupported() && task.getTotalBytes() > 0 ? task.getTotalBytes() : 0;
        FileWriter2 fileWriter;
        try {
            fileWriter = fileStore.openWriter(task.getFilePath());
        } catch (IOException | IllegalArgumentException e) {
            return new DownloadError(12, e); // Can not write file
        }
        try {
            if (fileWriter.getLength() != fullLength) {
                // Example: a range-capable 10 MB task whose file is 0 bytes resets all chunks; a
                // file of another non-zero length is passed to truncate without a reset.
                if (fileWriter.getLength() <= 0 || fullLength == 0) {
                    AppLogger.info(logTag, "reset chunks downloaded");
                    // The file holds no data, so all chunks restart downloading from zero
                    chunkDao.resetChunks(task.getId());
                }
                fileWriter.truncate(fullLength);
                fileWriter.flush();
            }
        } catch (IOException e) {
            AppLogger.info(logTag, e.toString());
        } finally {
            try {
                fileWriter.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Sets the flag first, then cancels the workers of the running round.
     */
    @Override
    public void cancel() {
        cancelled = true;
        // Read once into a local, since downloadInParallel may set the field to null meanwhile;
        // the copy-on-write list can be iterated while a round adds workers.
        List<ChunkTask> chunkTasks = activeChunks;
        if (chunkTasks != null) {
            for (ChunkTask task : chunkTasks) {
                task.cancel();
            }
        }
    }

    @Override
    public DownloadResult call() {
        // A task already completed returns success without any network access.
        if (TaskStatus.isCompleted(task.getStatus())) {
            return DownloadResult.success();
        }
        DownloadError result = null;
        // Info is fetched only once per task; a task with the flag already set goes straight to
        // the chunks.
        if (!task.isInfoFetched()) {
            updateStatus(91);
            result = fetchFileInfo();
        }

        if (result == null) {
            updateStatus(92);
            result = downloadInParallel();
        }
        // The info connection is closed, whether or not a lone chunk read it.
        if (pendingConnection != null) {
            pendingConnection.disconnect();
        }

        // Code 1 maps to status 80 and 32 to 95, neither storing a message; any other error stores
        // its message and sets status 200.
        if (result != null) {
            int status;
            if (result.getCode() == 1) {
                status = 80;
            } else if (result.getCode() == 32) {
                status = 95;
            } else {
                task.setErrorMessage(result.getMessage());
                status = 200;
            }
            updateStatus(status);
            return DownloadResult.failure(result);
        }
        updateStatus(100);
        return DownloadResult.success();
    }


}
