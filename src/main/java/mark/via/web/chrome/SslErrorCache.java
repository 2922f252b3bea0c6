/*
 * Singleton shared by BrowserWebClient: it remembers a per-host SSL choice and keeps queues of
 * SslErrorHandler objects waiting on one dialog. Queues are keyed by host plus a bit mask of the
 * error's flags, so a different combination of flags opens its own dialog.
 */
package mark.via.web.chrome;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SslErrorCache {
    private static SslErrorCache instance;
    /**
     * Per-host state: 0 or absent for none, 1 proceed, 2 cancel; null or empty hosts always read 0
     * and are never stored.
     */
    private final HashMap<String, Integer> errorBits = new HashMap<>();
    private final HashMap<String, List<SslErrorHandler>> pendingHandlers = new HashMap<>();

    /**
     * For a host h with the untrusted and expired flags the mask is 1|4 = 5, giving the key "h:5".
     */
    private String key(String host, int mask) {
        return host + ":" + mask;
    }

    private int errorMask(SslError error) {
        // A null error maps to mask 0.
        if (error == null) return 0;
        int mask = 0;
        if (error.hasError(SslError.SSL_UNTRUSTED)) mask |= 1;
        if (error.hasError(SslError.SSL_DATE_INVALID)) mask |= 1 << 1;
        if (error.hasError(SslError.SSL_EXPIRED)) mask |= 1 << 2;
        if (error.hasError(SslError.SSL_IDMISMATCH)) mask |= 1 << 3;
        if (error.hasError(SslError.SSL_NOTYETVALID)) mask |= 1 << 4;
        if (error.hasError(SslError.SSL_INVALID)) mask |= 1 << 5;
        return mask;
    }

    public static SslErrorCache getInstance() {
        if (instance == null) {
            instance = new SslErrorCache();
        }
        return instance;
    }

    public int getErrorState(String host) {
        if (host == null || host.isEmpty()) return 0;
        Integer value = errorBits.get(host);
        return value == null ? 0 : value;
    }

    public void setErrorState(String host, int state) {
        if (host == null || host.isEmpty()) return;
        errorBits.put(host, state);
    }

    /**
     * Removes the queue as it returns it, so each queue is settled once; null when none exists.
     */
    public List<SslErrorHandler> takePendingHandlers(String host, SslError error) {
        String k = key(host, errorMask(error));
        return pendingHandlers.remove(k);
    }

    /**
     * The first handler for a key creates the queue and returns false, telling the caller to show
     * a dialog; later ones join it and return true.
     */
    public boolean addPendingHandler(String host, SslError error, SslErrorHandler handler) {
        String k = key(host, errorMask(error));
        List<SslErrorHandler> list = pendingHandlers.get(k);
        if (list != null) {
            list.add(handler);
            return true;
        }
        list = new ArrayList<>();
        list.add(handler);
        pendingHandlers.put(k, list);
        return false;
    }
}
