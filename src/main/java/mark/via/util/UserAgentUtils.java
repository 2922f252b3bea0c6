/*
 * Resolves the user agent string for a WebView from a mode id. Built-in ids map to fixed strings
 * and positive ids look up a stored settings row. Any other mode falls back to the string the
 * caller passes, or to the default. The built-in table also feeds the chooser lists through
 * getDefaultUserAgents and getAllUserAgents.
 */
package mark.via.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mark.via.gip.R;
import mark.via.settings.SettingsData;
import mark.via.viewmodel.AppHolder;

/**
 * The user agents a WebView can be given: the built-in ones (ids 0 and below, -1 being the
 * WebView's own), the ones the user stored (type-1 settings rows, ids above 0) and a site's own
 * string (-999).
 */
public final class UserAgentUtils {
    private UserAgentUtils() {
    }

    /** Built-in ids, in the order of R.array.user_agent_names, with their strings (-1: none). */
    private static final int[] BUILT_IN_IDS = {-1, -2, -3, -4};
    /**
     * Parallel to BUILT_IN_IDS: index i of both arrays, and of the names resource, describes one
     * agent.
     */
    private static final String[] BUILT_IN_AGENTS = {
            null,
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_4 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
    };

    /** Agents the user stored: they can be edited and deleted, and carry their own string. */
    public static boolean isCustom(int id) {
        return id > 0;
    }

    /** The built-in agents, in a new list the caller may add to. */
    public static List<SettingsData> getDefaultUserAgents(Context context) {
        // The names array needs at least as many entries as BUILT_IN_IDS, or the loop reads past
        // its end.
        String[] names = context.getResources().getStringArray(R.array.user_agent_names);
        List<SettingsData> list = new ArrayList<>();
        for (int i = 0; i < BUILT_IN_IDS.length; i++) {
            // The last argument, 1, is the settings type, the same one getAllUserAgents queries
            // for stored agents.
            list.add(new SettingsData(BUILT_IN_IDS[i], names[i], BUILT_IN_AGENTS[i], 1));
        }
        return list;
    }

    /** The built-in agents, then the stored ones. */
    public static List<SettingsData> getAllUserAgents(Context context) {
        List<SettingsData> list = getDefaultUserAgents(context);
        // Stored agents come from the data store, so the first call may open the database.
        list.addAll(AppHolder.getDataStore().getSettingsStore().findByType(1));
        return list;
    }

    /**
     * mode -1 means no agent of its own: the WebView default is used. A built-in mode uses its own
     * string, a stored one (above 0) its stored string; other modes (-999 is the custom one) use
     * ua, which the caller has already resolved (falling back to the default).
     * With desktop set, the mobile platform and the "Mobile" token are replaced so sites serve
     * their desktop pages.
     */
    public static String buildUserAgent(int mode, String ua, String defaultUa, boolean desktop) {
        // Example: mode -2 replaces ua with the second built-in string. Mode -1 matches, but its
        // string is null, so ua is kept and the -1 test below picks defaultUa.
        for (int i = 0; i < BUILT_IN_IDS.length; i++) {
            if (BUILT_IN_IDS[i] == mode && BUILT_IN_AGENTS[i] != null) {
                ua = BUILT_IN_AGENTS[i];
            }
        }
        // Only positive ids are looked up; an id with no stored row leaves ua as passed.
        SettingsData stored = isCustom(mode) ? AppHolder.getDataStore().getSettingsStore().findById(mode) : null;
        if (stored != null) {
            ua = stored.getContent();
        }
        // A null or empty ua also falls back to defaultUa, which may itself be null; a null result
        // is returned before the desktop rewrite.
        String result = (mode == -1 || ua == null || ua.isEmpty()) ? defaultUa : ua;
        if (!desktop || result == null) {
            return result;
        }
        int start = result.indexOf('(');
        int end = result.indexOf(')', start + 1);
        if (start >= 0 && end > start) {
            // Everything inside the first pair of parentheses becomes the desktop platform, so
            // "(Linux; Android 14; Pixel 8)" becomes "(X11; Linux x86_64)".
            result = result.substring(0, start + 1) + "X11; Linux x86_64" + result.substring(end);
        }
        // The longest token is replaced first, so " Mobile Safari/" keeps its "Safari/". Next, "
        // Mobile/15E148" becomes "/15E148", and any remaining " Mobile" is dropped.
        return result.replace(" Mobile Safari/", " Safari/").replace(" Mobile/", "/").replace(" Mobile", "");
    }
}
