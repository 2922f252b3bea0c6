package app.resources;

import android.content.Context;
import android.text.TextUtils;

public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static int getDimensionPixelSize(Context context, int dimen) {
        return context.getResources().getDimensionPixelSize(dimen);
    }

    /**
     * True when a dialog's inputs hold fewer than n filled fields among the first n.
     */
    public static boolean isShorterThan(String[] values, int n) {
        if (values == null || values.length < n) {
            return true;
        }
        for (int i = 0; i < n; i++) {
            if (TextUtils.isEmpty(values[i])) {
                return true;
            }
        }
        return false;
    }
}
