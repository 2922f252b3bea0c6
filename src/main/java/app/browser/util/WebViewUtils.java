/*
 * Static helpers that set up, drive and tear down a WebView, plus lookups about the installed
 * WebView provider. configureWebView applies view and settings defaults, and runJavascript,
 * scrollPage, saveArchive, getSafeTitle and getPixelColor act on a live view. destroyWebView must
 * come last, since the view may not be used after it. getWebViewPackageInfo uses a public call on
 * newer releases and reflection on hidden platform classes on older ones, trying one hidden method
 * and then another. No state is kept between calls.
 */
package app.browser.util;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * WebView helper methods
 */

public class WebViewUtils {

    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            // Loading is stopped and script turned off before anything is released, so the page
            // stops running while it is torn down.
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            // A plain client replaces the app's own, so later navigation callbacks no longer reach
            // app code.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(null);
            webView.setTag(null);
            webView.clearHistory();
            // false clears only the in-memory cache; files on disk are kept.
            webView.clearCache(false);
            webView.onPause();
            if (Build.VERSION.SDK_INT <= 19) {
                webView.freeMemory();
            }
            webView.removeAllViews();
            webView.destroyDrawingCache();
            // destroy must come last, and the view must not be used afterwards. Any exception is
            // logged and swallowed, so teardown never throws to the caller.
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static PackageInfo getWebViewPackageInfo(Context context) {
        // 获取系统WebView的包信息
        if (Build.VERSION.SDK_INT < 21) {
            // Below API 21 null is returned without any lookup.
            return null;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // API 26 and later have a public call; reflection is used only for API 21 to 25.
            return WebView.getCurrentWebViewPackage();
        }
        PackageInfo info;
        try {
            // A reflection failure here goes on to the fallback.
            info = getLoadedWebViewPackageInfo();
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            info = null;
        }
        if (info != null) {
            return info;
        }
        // A null from the hidden call also leads to the lookup by package name.
        info = getWebViewPackageInfoFallback(context);
        if (info != null) {
            return info;
        }
        return null;
    }

    // 获取网页标题, 处理好一些特殊字符（用作文件名）
    public static String getSafeTitle(WebView view) {
        if (view == null) {
            // A random UUID is returned when there is no view, or when there is neither a title
            // nor a url, so a file name is still produced.
            return UUID.randomUUID().toString();
        }
        String title = view.getTitle();
        if (title == null || title.length() <= 0) {
            title = view.getUrl();
        }
        // The 128-character cut happens before stripping, so the result can be shorter; the
        // characters removed are \ / : * ? " < > |, which many file systems refuse in names.
        if (title != null && title.length() > 128) {
            title = title.substring(0, 128);
        }
        return title == null ? UUID.randomUUID().toString() : title.replaceAll("[\\\\/:*?\"<>|]", "");
    }

    @SuppressLint({"PrivateApi"})
    private static PackageInfo getLoadedWebViewPackageInfo()
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Calls a hidden static method by reflection; reflection failures are thrown to
        // getWebViewPackageInfo, which treats them as no result.
        Class<?> webViewFactory = Class.forName("android.webkit.WebViewFactory");
        Method method = webViewFactory.getMethod("getLoadedPackageInfo");
        return (PackageInfo) method.invoke(null);
    }

    @SuppressLint({"PrivateApi"})
    private static PackageInfo getWebViewPackageInfoFallback(Context context) {
        String webViewPackageName = null;
        try {
            // API 21 to 23 expose the provider name on one hidden class and later releases on
            // another; callers reach this only below API 26.
            if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 23) {
                final Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
                final Method packageNameMethod = webViewFactoryClass.getMethod("getWebViewPackageName");
                webViewPackageName = (String) packageNameMethod.invoke(null);
            } else {
                final Class<?> updateServiceClass = Class.forName("android.webkit.WebViewUpdateService");
                final Method packageNameMethod = updateServiceClass.getMethod("getCurrentWebViewPackageName");
                webViewPackageName = (String) packageNameMethod.invoke(null);
            }
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            return null;
        }
        if (webViewPackageName == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags 0 asks only for the basic package fields; an unknown package name gives null.
            return packageManager.getPackageInfo(webViewPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // 获取视图左上角一个像素的颜色
    public static int getPixelColor(View imageView) {
        Bitmap outBitmap = null;
        int color = 0;
        try {
            if (imageView != null) {
                // A 1x1 bitmap holds only the view's top-left pixel, because draw paints from the
                // canvas origin. The result is an ARGB int, or 0 (fully transparent) when the view
                // is null or drawing fails.
                outBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                imageView.draw(new Canvas(outBitmap));
                color = outBitmap.getPixel(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outBitmap != null) {
                // The bitmap is recycled on every path, including failures.
                outBitmap.recycle();
            }
        }
        return color;
    }

    // 初始化WebView的显示和设置
    public static void configureWebView(WebView wv) {
        if (wv == null) {
            return;
        }
        Context context = wv.getContext();
        try {
            // From API 32, over-scroll effects show only when the content can scroll; below that
            // they are off.
            if (Build.VERSION.SDK_INT >= 32) {
                wv.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
            } else {
                wv.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        } catch (Exception e) {
        }
        wv.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        wv.setFocusable(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            wv.setAnimationCacheEnabled(false);
        }
        // A transparent background shows whatever lies behind the view until page content covers
        // it.
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.setScrollbarFadingEnabled(true);
        wv.setSaveEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wv.setScrollBarSize(10);
        }
        WebSettings settings = wv.getSettings();
        // App cache size, plugins and render priority are set on API 18 and below only.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setAppCacheMaxSize(Long.MAX_VALUE);
        }
        settings.setEnableSmoothTransition(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                settings.setMediaPlaybackRequiresUserGesture(true);
            } catch (Exception e) {
            }
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(context.getCacheDir() + "/databases");
        }
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().toString());
        settings.setGeolocationDatabasePath(context.getFilesDir().toString());
        // File access is on, but pages loaded from file URLs may not read other files or other
        // origins.
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setSaveFormData(true);
        settings.setSupportZoom(true);
        // Scripts may open windows without a user gesture, while media playback, set above, still
        // needs one.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // Compatibility mode lets some insecure subresources load inside secure pages.
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            } catch (Exception e) {
            }
        }
        // CookieManager is a process-wide singleton, so this applies to every WebView in the app.
        // Before Lollipop a CookieSyncManager instance must exist for cookie syncing, so one is
        // created from the application context.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context.getApplicationContext());
        }
    }

    // Execute javascript code in the WebView
    public static void runJavascript(WebView webview, String js) {
        if (js != null && !js.isEmpty() && webview != null) {
            if (Build.VERSION.SDK_INT >= 19) {
                // No result callback is passed, so the script's value is discarded. On the older
                // path the string is loaded as a URL and runs as script only when it starts with
                // javascript:.
                webview.evaluateJavascript(js, null);
            } else {
                webview.loadUrl(js);
            }
        }
    }

    // Save web archive
    public static boolean saveArchive(WebView webView, String path) {
        if (webView == null || path == null || path.length() <= 0) {
            return false;
        }
        try {
            // true only means the call returned without throwing; nothing here checks the written
            // file.
            webView.saveWebArchive(path);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 滚动网页: 1滚到底部, 2向上翻页, 3向下翻页, 其他回到顶部
     *
     * @param direction 滚动方向
     */
    public static void scrollPage(WebView webView, int direction) {
        if (webView == null) {
            return;
        }
        Context ctx = webView.getContext();
        if (ctx == null) {
            return;
        }
        // getContentHeight is in CSS pixels, so it is scaled by density to compare with scroll
        // positions in view pixels.
        final float density = ctx.getResources().getDisplayMetrics().density;
        final int height = webView.getMeasuredHeight();
        final int scrollY = webView.getScrollY();
        final int distance;
        switch (direction) {
            case 1:
                distance = (int) (webView.getContentHeight() * density) - scrollY;
                break;
            case 2:
                // With height 1000 and scrollY 300, case 2 moves -min(800, 300) = -300 and stops
                // at the top; case 3 moves the lesser of 800 and the space left below the
                // viewport.
                distance = -Math.min(height / 5 * 4, scrollY);
                break;
            case 3:
                distance = Math.min((int) (webView.getContentHeight() * density - height - scrollY), height / 5 * 4);
                break;
            default:
                distance = -scrollY;
        }
        if (distance == 0) {
            return;
        }
        // Duration grows with distance from 100 ms to a 500 ms cap: 1500 pixels gives 100 + 0.5 *
        // 400 = 300 ms, and 3000 or more gives 500 ms.
        final long duration = (long) (Math.min(1.0f, Math.abs(distance) / 3000.0f) * 400.0f + 100.0f);
        // Animates the scrollY property through setScrollY, from the current position to the
        // target.
        final ObjectAnimator scrollAnimation = ObjectAnimator.ofInt(webView, "scrollY", new int[]{scrollY, distance + scrollY});
        scrollAnimation.setDuration(duration);
        scrollAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        if (Build.VERSION.SDK_INT >= 18) {
            // Auto-cancel stops a still-running animation on the same view and property, so a new
            // scroll replaces the old one instead of fighting it.
            scrollAnimation.setAutoCancel(true);
        }
        scrollAnimation.start();
    }
}
