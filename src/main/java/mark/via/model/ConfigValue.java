package mark.via.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-site override of the global web settings. Each option is unset (the global value applies)
 * until set. The user agent mode -1000 means the global mode applies.
 * Stored as JSON: {"enabled":true,"uaMode":-999,"ua":"...","desktop":1,"js":0,"noImages":1}.
 */
public class ConfigValue {
    private static final int UNSET = -1;

    private boolean enabled = false;
    private int uaMode = -1000;
    private String userAgent = null;
    private int desktopMode = UNSET;
    private int javaScript = UNSET;
    private int imagesBlocked = UNSET;

    public ConfigValue() {
    }

    /**
     * Returns null for null, empty or malformed data.
     */
    public static ConfigValue parse(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(data);
            ConfigValue value = new ConfigValue();
            value.enabled = obj.optBoolean("enabled", false);
            value.uaMode = obj.optInt("uaMode", -1000);
            value.userAgent = obj.has("ua") ? obj.getString("ua") : null;
            value.desktopMode = obj.optInt("desktop", UNSET);
            value.javaScript = obj.optInt("js", UNSET);
            value.imagesBlocked = obj.optInt("noImages", UNSET);
            return value;
        } catch (JSONException e) {
            return null;
        }
    }

    public String serialize() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("enabled", enabled);
            if (uaMode != -1000) obj.put("uaMode", uaMode);
            if (userAgent != null) obj.put("ua", userAgent);
            if (desktopMode != UNSET) obj.put("desktop", desktopMode);
            if (javaScript != UNSET) obj.put("js", javaScript);
            if (imagesBlocked != UNSET) obj.put("noImages", imagesBlocked);
        } catch (JSONException ignored) {
        }
        return obj.toString();
    }

    /**
     * True when nothing differs from a new value, so there is nothing worth storing.
     */
    public boolean isEmpty() {
        return !enabled && uaMode == -1000 && userAgent == null
                && desktopMode == UNSET && javaScript == UNSET && imagesBlocked == UNSET;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getUaMode() {
        return uaMode;
    }

    public String getUserAgent(String def) {
        return userAgent == null ? def : userAgent;
    }

    public boolean isDesktopMode(boolean def) {
        return desktopMode == UNSET ? def : desktopMode == 1;
    }

    public boolean isJavaScriptEnabled(boolean def) {
        return javaScript == UNSET ? def : javaScript == 1;
    }

    public boolean isImagesBlocked(boolean def) {
        return imagesBlocked == UNSET ? def : imagesBlocked == 1;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
