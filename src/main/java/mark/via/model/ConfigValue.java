/*
 * Holds optional per-site switches as ints that are -1 (unset), 0 or 1, and reads each through a
 * getter that takes the caller's default for the unset case. parse fills every field from JSON and
 * uses the defaults for missing keys. serialize writes "enabled" always and each other key only
 * when it differs from its default. equals, hashCode, toString and isEmpty all go through
 * serialize, so two values are equal exactly when they would be stored as the same string.
 */
package mark.via.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-site override of the global web settings. Each option is unset (the global value applies)
 * until set. The user agent id -1000 means the global agent applies, -999 the site's own string.
 * Stored as JSON: {"enabled":true,"uaMode":-999,"ua":"...","desktop":1,"js":0,"noImages":1,
 * "downloads":1,"adBlock":0}.
 */
public class ConfigValue {
    /**
     * Setters only write 0 or 1, so a field goes back to -1 only through parse of data that lacks
     * its key.
     */
    private static final int UNSET = -1;

    private boolean enabled = false;
    private int userAgentId = -1000;
    private String userAgent = null;
    private int desktopMode = UNSET;
    private int javaScript = UNSET;
    private int imagesBlocked = UNSET;
    private int downloadsAllowed = UNSET;
    private int adBlockEnabled = UNSET;

    public ConfigValue() {
    }

    /**
     * Returns null for null, empty or malformed data.
     */
    public static ConfigValue parse(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        // A string that is not a JSON object throws JSONException and yields null, the same as
        // empty input.
        try {
            JSONObject obj = new JSONObject(data);
            ConfigValue value = new ConfigValue();
            value.enabled = obj.optBoolean("enabled", false);
            value.userAgentId = obj.optInt("uaMode", -1000);
            // Stays null when the key is absent, so getUserAgent falls back to the caller's
            // default.
            value.userAgent = obj.has("ua") ? obj.getString("ua") : null;
            // A missing key or a non-numeric value gives UNSET through optInt's fallback.
            value.desktopMode = obj.optInt("desktop", UNSET);
            value.javaScript = obj.optInt("js", UNSET);
            value.imagesBlocked = obj.optInt("noImages", UNSET);
            value.downloadsAllowed = obj.optInt("downloads", UNSET);
            value.adBlockEnabled = obj.optInt("adBlock", UNSET);
            return value;
        } catch (JSONException e) {
            return null;
        }
    }

    public String serialize() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("enabled", enabled);
            // Defaults are left out, so parse restores them. A fresh value gives
            // {"enabled":false}; one where only setJavaScriptEnabled(false) was called gives
            // {"enabled":false,"js":0}.
            if (userAgentId != -1000) obj.put("uaMode", userAgentId);
            if (userAgent != null) obj.put("ua", userAgent);
            if (desktopMode != UNSET) obj.put("desktop", desktopMode);
            if (javaScript != UNSET) obj.put("js", javaScript);
            if (imagesBlocked != UNSET) obj.put("noImages", imagesBlocked);
            if (downloadsAllowed != UNSET) obj.put("downloads", downloadsAllowed);
            if (adBlockEnabled != UNSET) obj.put("adBlock", adBlockEnabled);
        } catch (JSONException ignored) {
        }
        return obj.toString();
    }

    /**
     * True when nothing differs from a new value, so there is nothing worth storing.
     */
    public boolean isEmpty() {
        return equals(new ConfigValue());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getUserAgentId() {
        return userAgentId;
    }

    public void setUserAgentId(int id) {
        userAgentId = id;
    }

    public String getUserAgent(String def) {
        return userAgent == null ? def : userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Maps the stored int to a boolean: -1 gives def, 1 gives true, and 0 or any other number
     * parsed from JSON gives false.
     */
    private static boolean get(int value, boolean def) {
        return value == UNSET ? def : value == 1;
    }

    public boolean isDesktopMode(boolean def) {
        return get(desktopMode, def);
    }

    public void setDesktopMode(boolean on) {
        desktopMode = on ? 1 : 0;
    }

    public boolean isJavaScriptEnabled(boolean def) {
        return get(javaScript, def);
    }

    public void setJavaScriptEnabled(boolean on) {
        javaScript = on ? 1 : 0;
    }

    public boolean isImagesBlocked(boolean def) {
        return get(imagesBlocked, def);
    }

    public void setImagesBlocked(boolean on) {
        imagesBlocked = on ? 1 : 0;
    }

    public boolean isDownloadsAllowed(boolean def) {
        return get(downloadsAllowed, def);
    }

    public void setDownloadsAllowed(boolean on) {
        downloadsAllowed = on ? 1 : 0;
    }

    public boolean isAdBlockEnabled(boolean def) {
        return get(adBlockEnabled, def);
    }

    public void setAdBlockEnabled(boolean on) {
        adBlockEnabled = on ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        // Both strings come from the same serialize with the same key order, so equal fields
        // always give equal strings.
        return o instanceof ConfigValue && serialize().equals(((ConfigValue) o).serialize());
    }

    @Override
    public int hashCode() {
        return serialize().hashCode();
    }

    @Override
    public String toString() {
        return serialize();
    }
}
