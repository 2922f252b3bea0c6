/*
 * Wraps one parsed JSON object and answers typed lookups from it, falling back to the caller's
 * default. fetch does a blocking HTTP GET that can hold the calling thread for up to the two
 * timeouts. Every failure ends in null rather than an exception, whether it is a non-200 status,
 * an I/O error or a body that is not a JSON object.
 */
package mark.via.config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * The config the server hands out: one JSON object whose keys are the ones CloudConfig reads
 * ("scek_cn", "bdk", "up", ...). A key the server leaves out keeps the caller's default.
 */
public class RemoteConfigSource implements ConfigSource {
    private final JSONObject values;

    RemoteConfigSource(JSONObject values) {
        this.values = values;
    }

    /**
     * Asks the server (blocking); null when it does not answer with a JSON object.
     */
    public static RemoteConfigSource fetch(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Five seconds each for connecting and for every read, so an unreachable server gives
            // up quickly.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                }
                return new RemoteConfigSource(new JSONObject(body.toString("UTF-8")));
            } finally {
                // Runs on every path, including the early null for a non-200 status.
                conn.disconnect();
            }
        } catch (Exception e) {
            Timber.w(e, "remote config not loaded");
            return null;
        }
    }

    @Override
    public String getString(String key, String defValue) {
        return values.has(key) ? values.optString(key, defValue) : defValue;
    }

    @Override
    public int getInt(String key, int defValue) {
        // A missing key, or a value that cannot be read as a number, yields defValue.
        return values.optInt(key, defValue);
    }
}
