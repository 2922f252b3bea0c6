/*
 * A process-wide singleton maps each host to a JsAlertRecord. updateRate is called for each new
 * dialog and returns a level, while resetRate restamps the timer or marks a host as spam. A null
 * or empty host is ignored and gives level 0.
 */
package mark.via.web.chrome;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Scores repeated JavaScript dialogs per host, keeping confirms and alerts apart.
 */
public class RequestThrottle {
    private static RequestThrottle instance;
    private final HashMap<String, JsAlertRecord> hostStates = new HashMap<>();

    private RequestThrottle() {
    }

    public static RequestThrottle getInstance() {
        if (instance == null) {
            instance = new RequestThrottle();
        }
        return instance;
    }

    /**
     * The score grows with how soon a dialog follows the stored time: +15 within 5 s, +10 within
     * 10 s, +2 within 30 s, +1 later, capped at 30. A gap of 60 s or more resets it to 0. From 0,
     * two dialogs 3 s apart give 15 then 30, so the second returns 1. Returns 0 below 30, 1 at 30
     * and 2 above, which only resetRate's 31 reaches.
     */
    public int updateRate(String host, boolean isConfirm) {
        if (host == null || host.isEmpty()) return 0;

        JsAlertRecord rc = hostStates.get(host);
        if (rc == null) {
            rc = new JsAlertRecord();
        }
        int v = rc.getScore(isConfirm);
        long t = rc.getTime(isConfirm);
        long now = SystemClock.elapsedRealtime();
        long dt = now - t;
        if (dt >= 60000) {
            v = 0;
        } else if (v < 30) {
            if (dt <= 5000) {
                v += 15;
            } else if (dt <= 10000) {
                v += 10;
            } else if (dt <= 30000) {
                v += 2;
            } else {
                v += 1;
            }
            v = Math.min(30, v);
        }
        rc.setScore(isConfirm, v);
        // At 31 the time isn't refreshed, so a marked host stays at level 2 until 60 s after it
        // was marked.
        if (v <= 30) {
            rc.setTime(isConfirm, now);
        }
        hostStates.put(host, rc);
        if (v < 30) return 0;
        return v > 30 ? 2 : 1;
    }

    /**
     * A host already above 30 is left alone; spam sets the score to 31, and either way the timer
     * restarts now.
     */
    public void resetRate(String host, boolean isConfirm, boolean isSpamDetected) {
        if (host == null || host.isEmpty()) return;
        JsAlertRecord rc = hostStates.get(host);
        if (rc == null) rc = new JsAlertRecord();
        if (rc.getScore(isConfirm) > 30) return;
        if (isSpamDetected) {
            rc.setScore(isConfirm, 31);
        }
        rc.setTime(isConfirm, SystemClock.elapsedRealtime());
        hostStates.put(host, rc);
    }
}
