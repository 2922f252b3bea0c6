/*
 * Wraps one SharedPreferences file in a process-wide singleton and gives each setting a typed
 * getter with its default, plus a setter. Getters return the default when a key is missing. Every
 * setter writes with apply, so the value is visible in memory at once and reaches disk in the
 * background. Packed settings such as WebFlags and the home layout infos are built from one stored
 * number and saved back through getFlags or getBits. Night mode is the only value that mixes
 * stored and in-memory state, and getServer is static so that callers need no instance.
 */
package mark.via.backup2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import mark.via.core.server.CnEndpoints;
import mark.via.core.server.ServerEndpoints;
import mark.via.core.server.UsEndpoints;
import mark.via.gip.R;
import mark.via.home.model.AddressBarLayout;
import mark.via.home.model.BackgroundInfo;
import mark.via.home.model.CustomInfo;
import mark.via.home.model.FavoriteInfo;
import mark.via.home.model.LogoInfo;
import mark.via.search.SearchEngine;
import mark.via.util.SearchEngines;

/**
 * Typed access to the app's one preference store. Older single-value keys live in the same store,
 * so the migrations read them through the generic getters.
 */
public class AppConfig {

    /**
     * Web options on a fresh install: the option bits of the old defaults (26269, see
     * WebSettingsMigration) plus JavaScript (bit 1).
     */
    private static final long DEFAULT_WEB_FLAGS = 26269L | (1L << 1);

    /**
     * Set by create or by the first getInstance call; while it is null, getServer falls back to
     * CnEndpoints with no base.
     */
    private static AppConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Held in memory only: the system's night state the activity last reported.
     */
    private boolean systemNightMode;

    private AppConfig(Context context) {
        // Keeps the application context when there is one, so the static instance does not hold on
        // to an activity passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The name packageName_preferences in private mode is the same file PreferenceManager's
        // default preferences use, so both reach the same values.
        this.prefs = this.context.getSharedPreferences(this.context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Builds the singleton for this application, replacing any earlier one.
     */
    public static synchronized AppConfig create(Context context) {
        // Unlike getInstance, it never reuses the current instance; callers still holding the
        // earlier one keep that object.
        instance = new AppConfig(context);
        return instance;
    }

    /**
     * Builds the instance on first use with whatever context is passed; later calls ignore their
     * context.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }

    /**
     * The server endpoints chosen by getSyncServer(). When a server base is set (serverBase key,
     * else R.string.server_base), every URL is moved onto that base.
     */
    public static ServerEndpoints getServer() {
        AppConfig config = instance;
        // A syncServer of 1 picks UsEndpoints; any other value, or a missing instance, picks
        // CnEndpoints.
        ServerEndpoints endpoints = config != null && config.getSyncServer() == 1 ? new UsEndpoints() : new CnEndpoints();
        String base = config == null ? "" : config.getServerBase();
        // An empty base, which is also what a missing instance gives, returns the endpoints
        // unchanged.
        return TextUtils.isEmpty(base) ? endpoints : new RebasedEndpoints(endpoints, base);
    }

    // ---- generic access (the migrations read old keys) ----

    public boolean hasKey(String key) {
        // Lets a migration tell a key that was never written from one stored with the default
        // value.
        return prefs.contains(key);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    // The backup (SettingsBackup) reads and writes the keys SettingsKeys lists, by their type.

    public boolean getBoolean(String key) {
        // The one-argument getters default to false, the empty string, 0 and 0L, which is what a
        // backup sees for unset keys.
        return prefs.getBoolean(key, false);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putBoolean(String key, boolean value) {
        // Every setter works this way: apply updates the in-memory store at once and writes to
        // disk later. A read right after sees the new value, but a process killed at once may lose
        // it.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    // ---- versions and start ----

    /** Migration schema version; 0 means a fresh install. */
    public int getVersion() {
        return prefs.getInt("version", 0);
    }

    public void setVersion(int version) {
        prefs.edit().putInt("version", version).apply();
    }

    /** The app version code recorded at the last start. */
    public int getVersionCode() {
        return prefs.getInt("versionCode", 0);
    }

    public void setVersionCode(int versionCode) {
        prefs.edit().putInt("versionCode", versionCode).apply();
    }

    /** How many earlier starts were recorded. */
    public int getCount() {
        return prefs.getInt("launchCount", 0);
    }

    public void setCount(int count) {
        prefs.edit().putInt("launchCount", count).apply();
    }

    /** The DataChecker flags saved at the last exit (DataChecker.serializeChecked). */
    public String getCheckedState() {
        return prefs.getString("checkedState", "");
    }

    public void saveCheckedState(String state) {
        prefs.edit().putString("checkedState", state).apply();
    }

    // ---- theme and language ----

    public String getLanguage() {
        return prefs.getString("language", "");
    }

    public void setSystemNightMode(boolean night) {
        // Not persisted. A new instance starts at false until the activity reports again, so until
        // then isNightMode follows only the stored choice.
        systemNightMode = night;
    }

    /**
     * Night while the system is in night mode, or while the user turned it on (menu item 1).
     */
    public boolean isNightMode() {
        // The stored choice cannot switch night off while the system is in night mode, because
        // either source alone turns it on.
        return systemNightMode || prefs.getBoolean("nightMode", false);
    }

    public void setNightMode(boolean night) {
        prefs.edit().putBoolean("nightMode", night).apply();
    }

    /**
     * Records the new system state and tells whether the app's night mode changes with it.
     */
    public boolean shouldNightModeChange(boolean systemNight) {
        // Compares isNightMode before and after recording the new system state. With nightMode
        // stored false, the system going from day to night returns true. With nightMode stored
        // true, the result is night either way, so it returns false.
        boolean before = isNightMode();
        setSystemNightMode(systemNight);
        return before != isNightMode();
    }

    /** The old home theme choice, read by the version 2 migration. */
    public int getThemeMode() {
        return prefs.getInt("theme", 0);
    }

    // ---- web options ----

    public WebFlags getWebFlags() {
        // A missing key gives DEFAULT_WEB_FLAGS, which is 26271, since 26269 has bit 1 clear.
        return new WebFlags(prefs.getLong("webFlags", DEFAULT_WEB_FLAGS));
    }

    public void setWebFlags(WebFlags flags) {
        prefs.edit().putLong("webFlags", flags.getBits()).apply();
    }

    /** Full screen: the status bar is hidden while the browser shows. */
    public boolean isFullscreen() {
        return prefs.getBoolean("fullscreen", false);
    }

    public void setFullscreen(boolean fullscreen) {
        prefs.edit().putBoolean("fullscreen", fullscreen).apply();
    }

    /** 1..5, 3 is 100%. */
    public int getTextZoomLevel() {
        return prefs.getInt("textZoom", 3);
    }

    /**
     * The chosen agent (UserAgentUtils): -1 the WebView's own, other ids 0 and below built-in,
     * above 0 stored by the user.
     */
    public int getUserAgentId() {
        return prefs.getInt("uaMode", -1);
    }

    public void setUserAgentId(int id) {
        prefs.edit().putInt("uaMode", id).apply();
    }

    /** The string of the chosen stored agent. */
    public String getUserAgent(String def) {
        // The caller supplies the fallback used when no agent string was ever stored.
        return prefs.getString("userAgent", def);
    }

    public void setUserAgent(String userAgent) {
        prefs.edit().putString("userAgent", userAgent).apply();
    }

    /** The "darken web pages" option; unset follows whether the WebView supports it. */
    public boolean isWebViewOptionEnabled(boolean def) {
        return prefs.getBoolean("dimMode", def);
    }

    /**
     * The chosen engine (ids as in SearchEngines); until one is chosen, the region's default.
     */
    public int getSearchEngineId() {
        // While the key is unset, the default is computed on each read, so it follows
        // SearchEngines.getDefaultEngineId until setSearchEngineId stores a value.
        return prefs.getInt("searchEngine", SearchEngines.getDefaultEngineId());
    }

    /** The URL of the custom engine (-999); "%@" marks where the words go, else they are appended. */
    public String getCustomSearchUrl() {
        return prefs.getString("searchUrl", "");
    }

    /**
     * The search URL of the chosen engine: its desktop URL while pages ask for desktop sites, else
     * its mobile URL. The desktop flag is WebFlags bit 11 (isDesktopSite): the migration fills
     * it from the old "requestdesktopsite" key, and SettingsApplier builds the user agent with it.
     */
    public String getSearchUrl() {
        // Builds the engine afresh on each call from the stored id and the custom URL, so a change
        // to either shows up on the next search.
        SearchEngine engine = SearchEngines.createSearchEngine(getSearchEngineId(), getCustomSearchUrl());
        return getWebFlags().isDesktopSite() ? engine.getSearchUrl() : engine.getMobileSearchUrl();
    }

    public void setSearchEngineId(int id) {
        prefs.edit().putInt("searchEngine", id).apply();
    }

    /** Addon ids kept by old versions, migrated into the addon table. */
    public int[] getIds() {
        // Splits on commas, trims each part and skips parts that are not integers, so "3, x,5"
        // gives [3, 5]; an empty or missing value gives an empty array.
        String csv = prefs.getString("ids", "");
        if (TextUtils.isEmpty(csv)) {
            return new int[0];
        }
        String[] parts = csv.split(",");
        int[] ids = new int[parts.length];
        int n = 0;
        for (String part : parts) {
            try {
                ids[n] = Integer.parseInt(part.trim());
                n++;
            } catch (NumberFormatException ignored) {
            }
        }
        // Trims the array to the n parts that parsed.
        return java.util.Arrays.copyOf(ids, n);
    }

    public void setIds(int[] ids) {
        StringBuilder csv = new StringBuilder();
        for (int id : ids) {
            // A comma goes before every id but the first, so [3, 5] is stored as "3,5" and an
            // empty array as an empty string, which getIds reads back as no ids.
            csv.append(csv.length() > 0 ? "," : "").append(id);
        }
        prefs.edit().putString("ids", csv.toString()).apply();
    }

    // ---- ad block ----

    /** How many rules the ad blocker applies; the engine writes it after each rebuild. */
    public int getRuleCount() {
        return prefs.getInt("ruleCount", 0);
    }

    public void setRuleCount(int count) {
        prefs.edit().putInt("ruleCount", count).apply();
    }

    /** The bytes of the rule files the ad blocker applies. */
    public long getRulesSize() {
        return prefs.getLong("rulesSize", 0);
    }

    public void setRulesSize(long size) {
        prefs.edit().putLong("rulesSize", size).apply();
    }

    /** Whether the filter rules (custom and subscriptions) apply when ad blocking is on. */
    public boolean isBlockerOptionEnabled() {
        return prefs.getBoolean("blockerOption", true);
    }

    public void setBlockerOptionEnabled(boolean enabled) {
        prefs.edit().putBoolean("blockerOption", enabled).apply();
    }

    // ---- home design ----

    /** -2 centres the home page. */
    public int getLayoutMode() {
        return prefs.getInt("layoutMode", 0);
    }

    /** -1: the theme colour. */
    public int getBackgroundColor() {
        return prefs.getInt("backgroundColor", -1);
    }

    public String getBackgroundImage() {
        return prefs.getString("backgroundImage", "");
    }

    public void setBackgroundColor(int color) {
        prefs.edit().putInt("backgroundColor", color).apply();
    }

    /** An image file's path; empty for none. */
    public void setBackgroundImage(String path) {
        prefs.edit().putString("backgroundImage", path).apply();
    }

    /**
     * The home preview darkens its background in night mode (HomeFragment).
     */
    public boolean isDimBackground() {
        // Follows isNightMode, so it includes the in-memory system state and has no key of its
        // own.
        return isNightMode();
    }

    public void setLogo(String html) {
        prefs.edit().putString("logo", html).apply();
    }

    /** 0 default, 1 image, 2 text, 3 HTML, 4 none (the order of R.array.h). */
    public int getLogoType() {
        return prefs.getInt("logoType", 0);
    }

    public void setLogoType(int type) {
        prefs.edit().putInt("logoType", type).apply();
    }

    public void setBackgroundInfo(BackgroundInfo info) {
        // Stores only the packed flags; getBackgroundInfo rebuilds the object from them and reads
        // 0 when the key is unset.
        prefs.edit().putInt("bginfo", info.getFlags()).apply();
    }

    public String getCustomCss() {
        return prefs.getString("customCss", "");
    }

    /** The logo HTML; empty means the bundled logo. */
    public String getLogo() {
        return prefs.getString("logo", "");
    }

    public CustomInfo getCustomInfo() {
        return new CustomInfo(prefs.getInt("custominfo", 0));
    }

    public void setCustomInfo(CustomInfo info) {
        prefs.edit().putInt("custominfo", info.getFlags()).apply();
    }

    public LogoInfo getLogoInfo() {
        // These info objects are built from packed flag numbers that their own classes read; a
        // missing key means the literal default here is used.
        return new LogoInfo(prefs.getInt("logoinfo2", 193766400));
    }

    public void setLogoInfo(LogoInfo info) {
        prefs.edit().putInt("logoinfo2", info.getFlags()).apply();
    }

    public AddressBarLayout getAddressBarLayout() {
        return new AddressBarLayout(prefs.getInt("searchinfo", 2490468));
    }

    public void setAddressBarLayout(AddressBarLayout info) {
        prefs.edit().putInt("searchinfo", info.getFlags()).apply();
    }

    /**
     * How bookmarks are sorted (FileSorter): 0 by order, 1 by order reversed, 2 by title.
     */
    public int getSortMode() {
        return prefs.getInt("bookmarkSort", 0);
    }

    public void setSortMode(int mode) {
        prefs.edit().putInt("bookmarkSort", mode).apply();
    }

    public FavoriteInfo getFavoriteInfo() {
        return new FavoriteInfo(prefs.getInt("favinfo", 1638446));
    }

    public void setFavoriteInfo(FavoriteInfo info) {
        prefs.edit().putInt("favinfo", info.getFlags()).apply();
    }

    public BackgroundInfo getBackgroundInfo() {
        return new BackgroundInfo(prefs.getInt("bginfo", 0));
    }

    // ---- settings screens (GeneralSettings, Options, ThemeAlpha) ----

    /** A language tag (LocaleUtils.getSupportedLanguages); empty follows the system. */
    public void setLanguage(String tag) {
        prefs.edit().putString("language", tag).apply();
    }

    public void setTextZoomLevel(int level) {
        prefs.edit().putInt("textZoom", level).apply();
    }

    public void saveWebFlags(WebFlags flags) {
        setWebFlags(flags);
    }

    public void setDimModeEnabled(boolean enabled) {
        prefs.edit().putBoolean("dimMode", enabled).apply();
    }

    /** The black overlay over pages in night mode, 0..154 (alpha of 255). */
    public int getThemeAlpha() {
        // When unset, the overlay alpha is 51, which is 20% of 255.
        return prefs.getInt("themeAlpha", 51);
    }

    public void setThemeAlpha(int alpha) {
        prefs.edit().putInt("themeAlpha", alpha).apply();
    }

    /** Long presses on the bottom bar's buttons run their chosen actions. */
    public boolean isToolbarPrimaryOption() {
        return prefs.getBoolean("toolbarLongPress", true);
    }

    public void setToolbarPrimaryOption(boolean on) {
        prefs.edit().putBoolean("toolbarLongPress", on).apply();
    }

    /** Swipes across the bottom bar run the drag actions. */
    public boolean isToolbarSecondaryOption() {
        return prefs.getBoolean("toolbarSwipe", true);
    }

    public void setToolbarSecondaryOption(boolean on) {
        prefs.edit().putBoolean("toolbarSwipe", on).apply();
    }

    /**
     * The action (an index into R.array.i, 0 none) of a bottom-bar button's long press (0..4,
     * left to right), of a swipe to the right (5) and to the left (6).
     */
    public int getGestureAction(int index) {
        // Each slot has its own key, from gesture0 to gesture6, and an unset slot reads 0.
        return prefs.getInt("gesture" + index, 0);
    }

    /**
     * Private, so slots are written only through the named setters below.
     */
    private void setGestureAction(int index, int action) {
        prefs.edit().putInt("gesture" + index, action).apply();
    }

    public int getFirstButtonAction() { return getGestureAction(0); }
    public void setFirstButtonAction(int action) { setGestureAction(0, action); }
    public int getSecondButtonAction() { return getGestureAction(1); }
    public void setSecondButtonAction(int action) { setGestureAction(1, action); }
    public int getThirdButtonAction() { return getGestureAction(2); }
    public void setThirdButtonAction(int action) { setGestureAction(2, action); }
    public int getFourthButtonAction() { return getGestureAction(3); }
    public void setFourthButtonAction(int action) { setGestureAction(3, action); }
    public int getFifthButtonAction() { return getGestureAction(4); }
    public void setFifthButtonAction(int action) { setGestureAction(4, action); }
    public int getDragAction() { return getGestureAction(5); }
    public void setDragAction(int action) { setGestureAction(5, action); }
    public int getReverseDragAction() { return getGestureAction(6); }
    public void setReverseDragAction(int action) { setGestureAction(6, action); }

    // ---- server ----

    /** Index into the server list: 0 CN, 1 US. */
    public int getSyncServer() {
        return prefs.getInt("syncServer", 0);
    }

    public void setSyncServer(int server) {
        prefs.edit().putInt("syncServer", server).apply();
    }

    // ---- sync account ----

    public boolean isLoggedIn() {
        return prefs.getBoolean("loggedIn", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        prefs.edit().putBoolean("loggedIn", loggedIn).apply();
    }

    public String getUserName() {
        return prefs.getString("userName", "");
    }

    public void setUserName(String name) {
        prefs.edit().putString("userName", name).apply();
    }

    /** The password's hash (TextUtils2.hash), the form the sync server is sent. */
    public String getPassword() {
        return prefs.getString("password", "");
    }

    public void setPassword(String passwordHash) {
        prefs.edit().putString("password", passwordHash).apply();
    }

    /**
     * Scheme, host and port that replace the servers' own (e.g. "http://127.0.0.1:8080"); empty
     * keeps them.
     */
    public String getServerBase() {
        // While the key is unset, the default comes from R.string.server_base on each call.
        // Storing an empty string turns rebasing off even when that resource has a value.
        return prefs.getString("serverBase", context.getString(R.string.server_base));
    }

    public void setServerBase(String base) {
        prefs.edit().putString("serverBase", base).apply();
    }

    /**
     * Moves each URL of the wrapped endpoints onto another scheme://host[:port].
     */
    private static final class RebasedEndpoints implements ServerEndpoints {
        private final ServerEndpoints inner;
        private final String base;

        RebasedEndpoints(ServerEndpoints inner, String base) {
            this.inner = inner;
            // Only one trailing slash is dropped, because rebase always adds a path that starts
            // with '/'.
            this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        }

        private String rebase(String url) {
            int start = url.indexOf("://");
            int path = start < 0 ? -1 : url.indexOf('/', start + 3);
            return base + (path < 0 ? "/" : url.substring(path));
        }

        @Override
        public String getUserUrl() {
            // Every endpoint goes through rebase, so none keeps the wrapped host.
            return rebase(inner.getUserUrl());
        }

        @Override
        public String getUpdateUrl() {
            return rebase(inner.getUpdateUrl());
        }

        @Override
        public String getTermsUrl() {
            return rebase(inner.getTermsUrl());
        }

        @Override
        public String getPrivacyUrl() {
            return rebase(inner.getPrivacyUrl());
        }

        @Override
        public String getAddonsUrl() {
            return rebase(inner.getAddonsUrl());
        }

        @Override
        public String getSyncUrl() {
            return rebase(inner.getSyncUrl());
        }

        @Override
        public String getConfigUrl() {
            return rebase(inner.getConfigUrl());
        }
    }

    // ---- downloads ----

    /**
     * Ids of the system DownloadManager downloads the app started, comma-separated.
     */
    public String getDownloadIds() {
        // Read and written as a single string; unlike getIds, this class does not parse it.
        return prefs.getString("downloadIds", "");
    }

    public void setDownloadIds(String ids) {
        prefs.edit().putString("downloadIds", ids).apply();
    }
}
