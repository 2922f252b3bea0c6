/*
 * Downloads one byte range of a task's URL into the task's file at that range's offset, resuming
 * after the bytes the chunk already records. call() either reads a connection handed over by
 * setReusedConnection or opens a new request in requestChunk, whose callbacks pass a 200 or 206
 * response to handleResponse. handleResponse opens the file, and writeStream copies the body while
 * reportProgress updates the speed and notifies the listener. Progress lives in the shared
 * DownloadChunk object, which this worker changes in place. Failures come back as DownloadError
 * codes that call() wraps in a ChunkResult, and cancel() only sets a flag that the copy loop
 * checks between reads.
 */
package app.download;

import android.os.SystemClock;

import app.download.db.model.DownloadChunk;
import app.download.db.model.DownloadTask;

import app.download.listener.ProgressListener;
import app.download.http.HttpRequest;
import app.download.io.FileStore;
import app.download.io.FileWriter2;
import app.download.io.NetworkMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * 单任务分段下载
 */
public class ChunkDownloader implements ChunkTask {

    private final DownloadTask task;
    private final DownloadChunk chunk;
    private final FileStore fileStore;
    private final NetworkMonitor networkMonitor;
    private final ProgressListener progressListener;

    /**
     * Written by cancel() from another thread, hence volatile; isCancelled also honours the
     * thread's interrupt flag.
     */
    private volatile boolean cancelled = false;
    /**
     * An open connection handed over for reuse; call() consumes it once and clears it.
     */
    private HttpURLConnection connection = null;
    /**
     * Byte count and elapsed-realtime time of the last listener report, used to throttle reports.
     */
    private long lastReportedBytes = 0;
    private long lastReportTime = 0L;
    /**
     * Start of the current speed sample window; both values start at zero.
     */
    private long lastSpeedSampleBytes;
    private long lastSpeedSampleTime;

    public ChunkDownloader(DownloadTask task, DownloadChunk chunk, FileStore fileStore, NetworkMonitor monitor, ProgressListener progressListener) {
        this.task = task;
        this.chunk = chunk;
        this.fileStore = fileStore;
        this.networkMonitor = monitor;
        this.progressListener = progressListener;
    }

    /**
     * Copies the task's stored headers except ETag, which is held back and sent as If-Match only
     * on a resume, so a server whose entity no longer matches answers with an error status instead
     * of bytes that would be mixed with old ones.
     */
    private void addRequestHeaders(HttpURLConnection connection, final boolean resume) {
        String etag = null;
        if (task.getHeaders() != null && task.getHeaders().size() > 0) {
            for (Map.Entry<String, String> entry : task.getHeaders().entrySet()) {
                if ("ETag".equalsIgnoreCase(entry.getKey())) {
                    etag = entry.getValue();
                } else {
                    connection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }

        // Asking for an uncompressed body keeps the bytes read equal to the bytes written, so the
        // downloaded count matches file offsets.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Connection", "close");

        if (resume) {
            if (etag != null) {
                connection.addRequestProperty("If-Match", etag);
            }
        }
        // Chunks of unknown length (0) send no Range and take the whole body. Example: start 1000,
        // downloaded 200 and getEnd() 1999 give "bytes=1200-1999".
        if (chunk.getLength() > 0) {
            long start = chunk.getStart() + chunk.getDownloaded();
            long end = chunk.getEnd();
            connection.addRequestProperty("Range", "bytes=" + start + "-" + end);
        }
    }

    /**
     * Performs one HTTP request for the rest of the chunk and returns the error the callbacks
     * recorded, or null when the response was copied in full. The one-element array lets the
     * anonymous callback hand its result back to this method.
     */
    private DownloadError requestChunk() {
        if (!networkMonitor.isNetworkAvailable()) {
            return new DownloadError(32);
        }
        HttpRequest request;
        try {
            request = new HttpRequest(task.getUrl());
        } catch (MalformedURLException e) {
            return new DownloadError(21, e);
        } catch (GeneralSecurityException e) {
            return new DownloadError(22, e);
        }
        // Any bytes already stored mean a resume, which changes both the headers sent and how a
        // 200 reply is treated.
        final boolean resume = chunk.getDownloaded() > 0;
        final DownloadError[] errors = new DownloadError[1];
        request.setCallback(new HttpRequest.Callback() {

            @Override
            public void onRedirect(String redirectUrl, boolean permanent) {
            }

            @Override
            public void configure(HttpURLConnection connection) {
                addRequestHeaders(connection, resume);
            }

            @Override
            public void onFailure(IOException ioe) {
                // An interrupt during the request counts as user cancel (1), not as a data error;
                // a timeout, though also an InterruptedIOException, is a network timeout (23).
                if (ioe instanceof SocketTimeoutException) {
                    errors[0] = new DownloadError(23);
                } else if (ioe instanceof InterruptedIOException) {
                    errors[0] = new DownloadError(1, ioe);
                } else {
                    errors[0] = new DownloadError(20, ioe);
                }
            }

            @Override
            public void onResponse(HttpURLConnection connection, int statusCode, String statusMessage) {
                switch (statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        // A 200 to a resume means the server ignored Range and sent the file from
                        // byte 0; writing that at the resume offset would misplace data, so it
                        // fails as non-resumable (24).
                        if (resume) {
                            errors[0] = new DownloadError(24);
                        } else {
                            errors[0] = handleResponse(connection);
                        }
                        break;
                    case HttpURLConnection.HTTP_PARTIAL:
                        errors[0] = handleResponse(connection);
                        break;
                    // The HTTP status becomes the error code, so 500 and 503 are later treated as
                    // retryable.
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
        // errors[0] is read right after run() returns and stays null if no callback set it.
        request.run();
        return errors[0];
    }

    /**
     * True after cancel() or after an interrupt of the worker thread, such as the coordinator's
     * Future.cancel(true).
     */
    private boolean isCancelled() {
        return cancelled || Thread.currentThread().isInterrupted();
    }

    /**
     * Copies {@code inStream} into {@code fileWriter} and returns an error indicating what has
     * failed, if any.
     */
    private DownloadError writeStream(InputStream inStream, FileWriter2 fileWriter) {
        // Returns null on a full copy; otherwise code 1 for a cancel, 20 for a read failure, 12
        // for a file failure, or 31 when a known-length chunk ends short.
        DownloadError result = null;
        byte[] buffer = new byte[4096];
        int read;
        try {
            // Positions the writer at the first byte not yet stored, so a resumed chunk continues
            // where it stopped.
            fileWriter.seek(chunk.getStart() + chunk.getDownloaded());
        } catch (IllegalAccessException | IOException e) {
            return new DownloadError(12);
        }
        while (true) {
            // Checked before every read, so a cancel takes effect within one 4096-byte buffer
            // unless the read itself blocks.
            if (isCancelled()) {
                return new DownloadError(1);
            }
            try {
                read = inStream.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                return new DownloadError(20, e);
            }
            if (read > 0) {
                try {
                    fileWriter.write(buffer, 0, read);
                    // The count grows only after a successful write, so it never includes bytes
                    // that failed to reach the file.
                    chunk.setDownloaded(chunk.getDownloaded() + read);
                    result = reportProgress(fileWriter);
                } catch (IOException e) {
                    return new DownloadError(12, e);
                }
                if (result != null) {
                    return result;
                }
                // Example: if reads return 4096, 4096 and 1808 bytes, length 10000 is reached and
                // the loop ends without waiting for end of stream.
                if (chunk.getLength() > 0 && chunk.getDownloaded() >= chunk.getLength()) {
                    break;
                }
            } else {
                // No more data
                break;
            }
        }
        try {
            fileWriter.flush();
        } catch (IOException e) {
            return new DownloadError(12, e);
        }
        // A stream that ends early leaves a known-length chunk short, e.g. 9000 of 10000 bytes,
        // giving 31; chunks of length 0 are not checked.
        if (chunk.getLength() > 0 && chunk.getDownloaded() != chunk.getLength()) {
            result = new DownloadError(31);
        }
        return result;
    }

    /**
     * Validates the response and copies its body into the file, closing the stream and the writer
     * afterwards whatever the outcome.
     */
    private DownloadError handleResponse(final HttpURLConnection connection) {
        if (isCancelled()) {
            // The response is left unread, so it is closed here.
            connection.disconnect();
            return new DownloadError(1);
        }
        // Length 0 marks a chunk covering the whole body of unknown size; only such a chunk can
        // learn its length from Content-Length here.
        final boolean partialResponse = chunk.getLength() > 0;
        final boolean connectionClose = "close".equalsIgnoreCase(connection.getHeaderField("Connection"));
        final boolean chunkedTransfer = "chunked".equalsIgnoreCase(connection.getHeaderField("Transfer-Encoding"));
        // With Connection: close or chunked transfer, Content-Length is not used and the body is
        // read to end of stream. Otherwise a missing, unparsable or non-positive Content-Length,
        // or a chunk not starting at 0, fails as 24.
        if (!partialResponse && !connectionClose && !chunkedTransfer) {
            try {
                long len = Long.parseLong(connection.getHeaderField("Content-Length"));
                if (len <= 0) {
                    return new DownloadError(24);
                }
                if (chunk.getStart() != 0) {
                    return new DownloadError(24);
                }
                // From here writeStream stops and verifies at this length, e.g. Content-Length
                // 5000 requires exactly 5000 bytes.
                chunk.setLength(len);
            } catch (NumberFormatException e) {
                return new DownloadError(24);
            }
        }
        final InputStream inStream;
        try {
            inStream = connection.getInputStream();
        } catch (SocketTimeoutException e) {
            return new DownloadError(23);
        } catch (IOException e) {
            return new DownloadError(20, e);
        }
        FileWriter2 fileWriter = null;
        try {
            try {
                fileWriter = fileStore.openWriter(task.getFilePath());
            } catch (IOException | IllegalArgumentException e) {
                return new DownloadError(12, e); // Can not write file
            }
            DownloadError result = writeStream(inStream, fileWriter);
            return result;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Updates the chunk speed and, when due, flushes the file and reports progress; an IOException
     * from the flush reaches writeStream as a write error.
     */
    private DownloadError reportProgress(FileWriter2 fileWriter) throws IOException {
        final long now = SystemClock.elapsedRealtime();
        final long totalDownloaded = chunk.getDownloaded();

        // Speed is sampled only after more than 500 ms. Example: 300000 bytes over 600 ms give
        // 300000 * 1000 / 600 = 500000 bytes per second.
        final long sampleDiff = now - lastSpeedSampleTime;
        if (sampleDiff > 500) {
            final long speed = (totalDownloaded - lastSpeedSampleBytes) * 1000 / sampleDiff;
            // Smoothing keeps three quarters of the old speed: old 100000 and sample 200000 give
            // (300000 + 200000) / 4 = 125000.
            chunk.setSpeed(chunk.getSpeed() != 0 ? (chunk.getSpeed() * 3 + speed) / 4 : speed);
            lastSpeedSampleTime = now;
            lastSpeedSampleBytes = totalDownloaded;
        }

        final long progressBytesDiff = totalDownloaded - lastReportedBytes;
        final long timeDiff = now - lastReportTime;
        // A report needs both more than 64 KiB and more than 1 s since the last one, except that
        // reaching a known length always reports, so the listener sees completion.
        if ((progressBytesDiff > 64 * 1024L && timeDiff > 1000)
                || (chunk.getLength() > 0 && chunk.getDownloaded() == chunk.getLength())) {
            // Flushing first means the reported count is written out before listeners see it.
            fileWriter.flush();
            lastReportedBytes = totalDownloaded;
            lastReportTime = now;
            progressListener.onProgress(task, chunk, chunk.getDownloaded(), chunk.getLength());
        }
        return null;
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public ChunkResult call() {
        // Check if we are finished
        if (chunk.getLength() > 0 && chunk.getDownloaded() == chunk.getLength()) {
            return ChunkResult.success(chunk);
        }
        // Without range support the body always starts at byte 0, so earlier progress is discarded
        // and the chunk is rewritten from its start.
        if (!task.isRangeSupported()) {
            chunk.setDownloaded(0);
        }
        DownloadError result;
        // A handed-over connection already carries a response, so it goes straight to
        // handleResponse and is cleared so a later call() opens a fresh request.
        if (connection != null) {
            result = handleResponse(connection);
            connection = null;
        } else {
            result = requestChunk();
        }
        if (result != null) {
            return ChunkResult.failure(chunk, result);
        } else {
            return ChunkResult.success(chunk);
        }
    }

    // Reuses a connection that is already open instead of starting a new request
    public void setReusedConnection(HttpURLConnection connection) {
        this.connection = connection;
    }
}
