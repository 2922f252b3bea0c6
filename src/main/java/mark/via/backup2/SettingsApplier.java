/*
 * Reads the stored configuration and its WebFlags bits on each applySettings call and copies them
 * into public static fields that other code reads as the current web settings. It also derives
 * values from the device: API level, network type, the platform default user agent, and the
 * WebView major version checked by isCompatibleVersion. Until the first call every field holds its
 * Java default, and each call overwrites all of them.
 */
package mark.via.backup2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebSettings;

import app.browser.util.WebViewUtils;
import app.common.resources.device.DeviceCompat;

import mark.via.web.chrome.PageSettingsClient;
import mark.via.util.FileSizeUtil;
import mark.via.util.UserAgentUtils;

public class SettingsApplier {

    public static boolean javaScriptEnabled;
    public static boolean desktopModeEnabled;
    public static boolean cookiesOrFormData;
    public static boolean formDataEnabled;
    public static boolean adBlockEnabled;
    public static boolean savePasswordsEnabled;
    public static boolean locationEnabled;
    public static boolean imagesBlocked;
    public static boolean multipleWindowsAllowed;
    public static boolean darkTheme;
    public static boolean networkImagesBlocked;
    public static boolean zoomControls;
    public static boolean requestedWithHidden;
    public static boolean webDebuggingEnabled;
    public static int uaMode;
    public static boolean reflowEnabled;
    public static int textZoom;
    public static boolean networkTypeDefault;
    public static boolean globalPrivacyControl;
    public static boolean thirdPartyCookiesAllowed;
    public static boolean downloadsAllowed;
    public static boolean nightMode;
    public static boolean versionSupported;
    public static boolean needsCompatMode;
    public static boolean webViewSupported;
    public static String languageTag;
    public static String defaultUserAgent;
    public static String userAgentString;
    /**
     * Counts applySettings calls, so the first call sets PageSettingsClient.DEFAULT_TAG to "g1",
     * the second to "g2", and so on.
     */
    public static int applyCount;

    // Requires Android 10+ and a WebView whose major version is 10-29 or 80 and above.
    private static boolean isCompatibleVersion(Context context) {
        boolean supported = Build.VERSION.SDK_INT >= 29;
        if (supported) {
            PackageInfo packageInfo = WebViewUtils.getWebViewPackageInfo(context);
            if (packageInfo != null) {
                String name = packageInfo.versionName;
                // Starts from false, so a version name without a dot or with a non-numeric prefix
                // leaves the WebView unsupported.
                supported = false;
                int pos = name.indexOf('.');
                if (pos > 0) {
                    try {
                        // Parses the text before the first dot: "85.0.1" gives 85 and passes,
                        // "25.1" passes as 10-29, and "30.2" fails.
                        int nums = Integer.parseInt(name.substring(0, pos));
                        supported = nums >= 80;
                        if (!supported) {
                            supported = nums < 30 && nums >= 10;
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else {
                supported = false;
            }
        }
        return supported;
    }

    public static void applySettings(Context context) {
        applyCount ++;
        PageSettingsClient.DEFAULT_TAG = "g" + applyCount;
        AppConfig config = AppConfig.getInstance(context);
        WebFlags flags = config.getWebFlags();
        languageTag = config.getLanguage();
        // From API 26 this is true on every device. Below that, it depends on
        // DeviceCompat.isRestrictedDevice.
        multipleWindowsAllowed = Build.VERSION.SDK_INT >= 26 || !DeviceCompat.isRestrictedDevice();
        javaScriptEnabled = flags.isJavaScript();
        locationEnabled = flags.isLocation();
        savePasswordsEnabled = flags.isPlugins();
        int net = FileSizeUtil.getNetworkType(context);
        // Images are blocked when the compat bit is set and the network type is 2, or when both
        // the compat and popups bits are clear. With only popups set, images are never blocked
        // here.
        networkImagesBlocked = (flags.isCompat() && net == 2) || (!flags.isCompat() && !flags.isPopups());
        networkTypeDefault = net == 0;
        // Level 1 gives 130 and level 3 gives 100. A level outside 1-5 indexes outside the array
        // and throws ArrayIndexOutOfBoundsException.
        textZoom = new int[]{130, 115, 100, 85, 70}[config.getTextZoomLevel() - 1];
        cookiesOrFormData = flags.isCookies() || flags.isFormData();
        zoomControls = flags.isZoomControls();
        requestedWithHidden = flags.isSystemNetwork();
        globalPrivacyControl = flags.isNightTheme();
        darkTheme = flags.isDarkTheme();
        adBlockEnabled = flags.isAdBlock();
        reflowEnabled = flags.isReflow();
        imagesBlocked = !flags.isImages();
        desktopModeEnabled = flags.isDesktopSite();
        webDebuggingEnabled = flags.isImmersive();
        thirdPartyCookiesAllowed = !flags.isNotificationsBlocked();
        uaMode = config.getUserAgentId();
        // Below API 21 this is null, so null reaches config.getUserAgent, and the fallback below
        // stays null.
        defaultUserAgent = Build.VERSION.SDK_INT >= 21 ? WebSettings.getDefaultUserAgent(context) : null;
        String config_ua = config.getUserAgent(defaultUserAgent);
        if (config_ua == null) {
            config_ua = defaultUserAgent;
        }
        // Reads desktopModeEnabled, so it must stay after that field is assigned.
        userAgentString = UserAgentUtils.buildUserAgent(uaMode, config_ua, defaultUserAgent, desktopModeEnabled);
        nightMode = config.isNightMode();
        downloadsAllowed = flags.isDownloads();
        formDataEnabled = flags.isFormData();
        // With the option and version both true, webViewSupported is set. With the option on but
        // the version unsupported, needsCompatMode is set instead. With the option off, both are
        // false.
        boolean version = isCompatibleVersion(context);
        boolean selected = config.isWebViewOptionEnabled(version);
        versionSupported = version;
        webViewSupported = version && selected;
        needsCompatMode = !version && selected;
    }
}
