/*
 * Runs one request against a fixed http or https URL and reports how it ends through a Callback.
 * run opens a connection and lets configure add headers, then reads the status. After
 * setFollowRedirects(false), run follows each 3xx hop itself; otherwise it hands the connection to
 * onResponse. Call setCallback and setFollowRedirects before run, since run reads both fields on
 * every hop. With a callback set, run ends in onResponse, onFailure or onTooManyRedirects, and
 * onRedirect may come before that once per hop. Interrupting the running thread cancels the
 * request.
 */
package app.download.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP(S) request over HttpURLConnection, reported through a Callback. The connection stays
 * open after a 2xx answer, so the callback (or whoever it hands the connection to) reads the body;
 * other answers are closed after the callback.
 */
public class HttpRequest {

    /**
     * Hops followed by hand before onTooManyRedirects.
     */
    private static final int MAX_REDIRECTS = 10;
    /**
     * Used as both the connect timeout and the read timeout on every hop. A hop that waits longer
     * than 30 seconds fails with an IOException, which is reported through onFailure.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Every method is called on the thread that calls run.
     */
    public interface Callback {
        /**
         * A 3xx hop followed by hand; permanent for 301 and 308.
         */
        void onRedirect(String url, boolean permanent);

        /**
         * Called before the request is sent, to add headers.
         */
        void configure(HttpURLConnection connection);

        /**
         * Receives any IOException from a hop, including a Location that cannot be parsed. When
         * the thread was interrupted, this receives an InterruptedIOException, with the original
         * error as its cause when there was one.
         */
        void onFailure(IOException e);

        /**
         * The only call that receives a live connection. For a 2xx code the connection is left
         * open for the body. For any other code, run disconnects it as soon as this returns, so it
         * must not be kept.
         */
        void onResponse(HttpURLConnection connection, int code, String message);

        /**
         * Called instead of following the eleventh hop, and no onFailure follows it.
         */
        void onTooManyRedirects();
    }

    private final URL url;
    /**
     * Set only when the starting URL is https, from the default SSLContext. When the start is
     * http, this is null, so an https hop reached from it keeps the connection's own factory.
     */
    private final SSLSocketFactory sslSocketFactory;
    private Callback callback;
    /**
     * Read on every hop. When true, HttpURLConnection follows redirects itself and onRedirect is
     * never reported.
     */
    private boolean followRedirects = true;

    /**
     * Throws MalformedURLException for a URL that cannot be parsed or for any scheme other than
     * http and https. GeneralSecurityException comes from looking up the default SSLContext.
     */
    public HttpRequest(String url) throws MalformedURLException, GeneralSecurityException {
        this.url = new URL(url);
        String protocol = this.url.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new MalformedURLException("not an http(s) url: " + url);
        }
        this.sslSocketFactory = "https".equals(protocol) ? SSLContext.getDefault().getSocketFactory() : null;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * With false, 3xx answers are followed here, each hop reported through onRedirect.
     */
    public void setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    private static boolean isRedirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    /**
     * Blocks the calling thread until the last hop is answered. Each turn of the loop is one hop
     * with a fresh connection, and the only way out is a return.
     */
    public void run() {
        URL current = url;
        int hops = 0;
        while (true) {
            HttpURLConnection connection = null;
            try {
                // Checked before every hop, so an interrupt between hops stops the chain before a
                // new connection is opened.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("request cancelled");
                }
                connection = (HttpURLConnection) current.openConnection();
                if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                }
                connection.setInstanceFollowRedirects(followRedirects);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (callback != null) {
                    // configure runs before getResponseCode, which sends the request. Headers set
                    // here therefore go out on every hop, including redirected ones.
                    callback.configure(connection);
                }
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Only the manual mode follows hops here. A 3xx answer with no Location falls
                // through to onResponse like any other code.
                if (!followRedirects && isRedirect(code) && location != null) {
                    connection.disconnect();
                    // hops counts the redirects seen so far. With MAX_REDIRECTS at 10, hops 1 to
                    // 10 are followed and the eleventh 3xx reaches 11 and stops the chain.
                    if (++hops > MAX_REDIRECTS) {
                        if (callback != null) {
                            callback.onTooManyRedirects();
                        }
                        return;
                    }
                    current = new URL(current, location);
                    if (callback != null) {
                        callback.onRedirect(current.toString(), code == 301 || code == 308);
                    }
                    continue;
                }
                if (callback != null) {
                    callback.onResponse(connection, code, connection.getResponseMessage());
                }
                if (code < 200 || code >= 300) {
                    connection.disconnect();
                }
                return;
            } catch (IOException e) {
                if (connection != null) {
                    connection.disconnect();
                }
                // An interrupt that surfaces as a plain IOException is rewrapped. onFailure can
                // then tell a cancel from a network error by its type alone.
                if (!(e instanceof InterruptedIOException) && Thread.currentThread().isInterrupted()) {
                    InterruptedIOException cancelled = new InterruptedIOException("request cancelled");
                    cancelled.initCause(e);
                    e = cancelled;
                }
                if (callback != null) {
                    callback.onFailure(e);
                }
                return;
            }
        }
    }
}
