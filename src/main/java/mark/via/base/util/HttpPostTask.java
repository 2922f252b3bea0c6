/*
 * post joins the map into a form body on the calling thread. send writes that body on an RxJava io
 * thread, and the boolean outcome comes back on the main thread. A true outcome runs onSuccess
 * when it is set; false shows sync_failed. The timeout and body reader are shared with HttpGetTask
 * in the same package.
 */
package mark.via.base.util;

import android.content.Context;
import android.widget.Toast;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import mark.via.gip.R;
import timber.log.Timber;

/**
 * One form POST off the main thread. The values go into the body as they are given (the backup
 * hands them over already URL-encoded); entries with a null value are left out. A 200 reply runs
 * the success action on the main thread, anything else shows a failure toast.
 */
public class HttpPostTask {
    private final Context context;
    private Runnable onSuccess;

    public HttpPostTask(Context context) {
        this.context = context;
    }

    public void setOnSuccess(Runnable onSuccess) {
        this.onSuccess = onSuccess;
    }

    public void post(String url, Map<String, String> params) {
        // Entries are joined in the map's iteration order: {a=1, b=null, c=2} becomes a=1&c=2, and
        // an empty map gives an empty body.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (body.length() > 0) {
                body.append('&');
            }
            // Keys and values are appended unchanged, so the caller must encode them beforehand.
            body.append(entry.getKey()).append('=').append(entry.getValue());
        }
        Single.fromCallable(() -> send(url, body.toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    if (!ok) {
                        Toast.makeText(context, R.string.sync_failed, Toast.LENGTH_SHORT).show();
                    } else if (onSuccess != null) {
                        onSuccess.run();
                    }
                });
    }

    private static boolean send(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(HttpGetTask.TIMEOUT_MS);
            conn.setReadTimeout(HttpGetTask.TIMEOUT_MS);
            conn.setRequestMethod("POST");
            // Allows a request body to be written; together with POST above, the request carries
            // the form.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try {
                // The stream is closed before getResponseCode so the whole body is sent first.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
                if (ok) {
                    // The body of a 200 reply is read and thrown away; only the status decides the
                    // outcome.
                    HttpGetTask.readBody(conn.getInputStream());
                }
                return ok;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Timber.w(e, "POST failed");
            // Also covers a timeout or a refused connection, which show the same failure toast as
            // a non-200 reply.
            return false;
        }
    }
}
