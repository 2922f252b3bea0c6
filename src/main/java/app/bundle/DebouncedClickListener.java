/*
 * Forwards a click to onDebouncedClick only when more than debounceMillis (300 by default) have
 * passed since the last forwarded click on the same view. Times come from
 * SystemClock.elapsedRealtime and are kept per view in a WeakHashMap, so one listener can serve
 * several views.
 */
package app.bundle;

import android.os.SystemClock;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class DebouncedClickListener implements View.OnClickListener {
    //两次点击按钮之间的点击间隔不能少于300毫秒
    private static final long MIN_CLICK_DELAY_TIME = 300;
    private final long debounceMillis;
    private final Map<View, Long> lastClickTimes;

    public DebouncedClickListener() {
        this(MIN_CLICK_DELAY_TIME);
    }

    public DebouncedClickListener(long debounceMillis) {
        this.debounceMillis = debounceMillis;
        this.lastClickTimes = new WeakHashMap<View, Long>();
    }

    abstract public void onDebouncedClick(View v);

    @Override
    public void onClick(View view) {
        Long previousClickTimestamp = lastClickTimes.get(view);
        long currentTimestamp = SystemClock.elapsedRealtime();
        // Dropped clicks leave the stored time alone, so with clicks at 1000, 1250 and 1301 ms
        // only the first and last are forwarded.
        if(previousClickTimestamp == null ||
                Math.abs(currentTimestamp - previousClickTimestamp) > debounceMillis) {
            lastClickTimes.put(view, currentTimestamp);
            onDebouncedClick(view);
        }
    }
}
