/*
 * Describes why a download step failed: a numeric code, an optional message and an optional cause.
 * Codes below 100 are set by the downloader itself, while httpError stores the HTTP status as the
 * code, so both share one number space. getMessage falls back to a fixed text per known code when
 * no message was stored, and isRetryable decides which failures the coordinator runs again.
 */
package app.download;

/**
 * 下载错误
 */
public class DownloadError {

    private final int code;
    private final String message;
    private final Throwable cause;

    public DownloadError(int code) {
        this(code, null, null);
    }

    public DownloadError(int code, String message) {
        this(code, message, null);
    }

    public DownloadError(int code, String message, Throwable throwable) {
        this.code = code;
        this.message = message;
        this.cause = throwable;
    }

    public DownloadError(int code, Throwable throwable) {
        // The cause's toString() becomes the message, so getMessage returns it instead of the
        // fixed text for the code.
        this(code, throwable != null ? throwable.toString() : null, throwable);
    }

    public static DownloadError httpError(int code, String message) {
        return new DownloadError(code, "downloader.HttpException: " + code + " " + message);
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes not listed give null when no message was stored.
     */
    public String getMessage() {
        if (message != null) {
            return message;
        }
        switch (code) {
            case 1:
                return "downloader.WorkerException: User Cancel";
            case 11:
                return "downloader.WorkerException: Can Not Create File";
            case 12:
                return "downloader.WorkerException: Can Not Write File";
            case 20:
                return "downloader.WorkerException: Http Data Error";
            case 21:
                return "downloader.WorkerException: Http Bad Request";
            case 22:
                return "downloader.WorkerException: Certificate Error";
            case 23:
                return "downloader.WorkerException: Network Timeout";
            case 24:
                return "downloader.WorkerException: Non Resumable";
            case 25:
                return "downloader.WorkerException: Too Many Redirects";
            case 30:
                return "downloader.WorkerException: Task Submit Failed";
            case 31:
                return "downloader.WorkerException: Chunk Verify Failed";
            case 32:
                return "downloader.WorkerException: No Network Connection";
        }
        return null;
    }

    /**
     * Only HTTP 500 and 503 and the data error 20 qualify; a timeout (23) or missing network (32)
     * is not retried.
     */
    public boolean isRetryable() {
        return code == 503 || code == 500 || code == 20;
    }

    @Override
    public String toString() {
        return "DownloadError{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", throwable=" + cause +
                '}';
    }


}
