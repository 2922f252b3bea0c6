/*
 * Immutable outcome of a download: code 1 is success, code 2 is failure with an optional
 * DownloadError. isSuccess and isError compare against those codes, so any other code given to the
 * public constructors reports neither.
 */
package app.download;

/**
 * 下载结果：成功/失败 + 可选错误信息
 */
public class DownloadResult {

    private final int code;

    private final DownloadError error;

    public DownloadResult(int code) {
        this(code, null);
    }

    public DownloadResult(int code, DownloadError error) {
        this.code = code;
        this.error = error;
    }

    public static DownloadResult failure(DownloadError error) {
        return new DownloadResult(2, error);
    }

    public static DownloadResult success() {
        return new DownloadResult(1);
    }

    public DownloadError getError() {
        return error;
    }

    public boolean isError() {
        return this.code == 2;
    }

    public boolean isSuccess() {
        return this.code == 1;
    }

    @Override
    public String toString() {
        return "DownloadResult{" + "code=" + this.code + ", error=" + this.error + '}';
    }
}
