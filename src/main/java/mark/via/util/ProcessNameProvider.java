/*
 * Finds the current process name: on API 28 and later from the platform call, before that by
 * matching this pid among the running processes. Also holds a locale-based region check, which the
 * restricted-build test delegates to.
 */
package mark.via.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;
import java.util.Locale;

public final class ProcessNameProvider {
    private ProcessNameProvider() {
    }

    /**
     * The name of the current process, or null when it cannot be found.
     */
    public static String get(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            // This call needs no system service.
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            // The entry whose pid matches this process gives the name; no match leaves the result
            // null.
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * Region check: true when the device's default locale names mainland China.
     */
    public static boolean isChinaRegion() {
        // Reads the default locale on every call, so a locale change is picked up; a locale with
        // no country gives false.
        return "CN".equals(Locale.getDefault().getCountry());
    }

    /**
     * Build variant: the build for mainland China, which leaves out some About rows and links.
     */
    public static boolean isRestrictedBuild() {
        // Decided at run time by the same locale test as isChinaRegion.
        return isChinaRegion();
    }
}
