/*
 * A caller builds one task, sets the options and then calls get. fetch runs on an RxJava io
 * thread, and its string result is handed back on the main thread. The optional progress dialog
 * opens before the request and closes when the result arrives. fetch turns every failure into "",
 * so the stream never errors.
 */
package mark.via.base.util;

import android.app.ProgressDialog;
import android.content.Context;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mark.via.gip.R;
import timber.log.Timber;

/**
 * One GET request off the main thread. The callback gets the reply body on the main thread, or ""
 * when the request fails or the server does not answer 200.
 */
public class HttpGetTask {
    /**
     * Ten seconds each for connecting and reading; HttpPostTask reuses it.
     */
    static final int TIMEOUT_MS = 10000;

    public interface Callback {
        void onResult(String result);
    }

    private final Context context;
    private boolean showProgress;
    private Callback callback;

    public HttpGetTask(Context context) {
        this.context = context;
    }

    /** Shows a waiting dialog until the reply is in. */
    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void get(String url) {
        // ProgressDialog.show must run on the main thread, so get must be called from there when
        // showProgress is set.
        ProgressDialog progress = showProgress ? ProgressDialog.show(context, null, context.getString(R.string.sync_wait)) : null;
        Single.fromCallable(() -> fetch(url))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (progress != null) {
                        progress.dismiss();
                    }
                    if (callback != null) {
                        callback.onResult(result);
                    }
                });
    }

    private static String fetch(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            try {
                // A non-200 status gives the same "" as a failure, so callers cannot tell the two
                // apart.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "";
                }
                return readBody(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Timber.w(e, "GET failed");
            return "";
        }
    }

    /**
     * Closes the stream itself and decodes the whole body as UTF-8; HttpPostTask uses it to drain
     * a reply.
     */
    static String readBody(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
