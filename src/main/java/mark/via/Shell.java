/*
 * Main activity that hosts the browser page. attachBaseContext applies the configured language.
 * onCreate sets the day or night theme before super.onCreate. On a fresh start, it adds either a
 * BrowserFragment, with extra setup started on a background runner, or an ErrorFragment when no
 * WebView package is found. After that, key events, new intents, window focus and night-mode
 * changes are passed on to the hosted fragments. checkForUpdate asks FileLoader for a request,
 * downloads any needed file on an IO thread and opens the result on the main thread.
 */
package mark.via;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.core.os.LocaleListCompat;
import androidx.core.util.Pair;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

import java.io.File;

import app.picker.DataChecker;
import app.resources.ResourceUtil;
import app.ui.fragment.IntentHandler;
import app.ui.fragment.Switchable;
import lib.support.core.util.ActivityUtils;
import lib.support.core.util.ThemeUtils;
import app.browser.util.UrlUtils;
import app.browser.util.WebViewUtils;
import mark.via.base.file.FileLoader;
import mark.via.homepage.HomepageGenerator;
import mark.via.util.AppUtils;
import mark.via.util.BackgroundTaskRunner;
import mark.via.util.LocaleUtils;
import mark.via.browser.BrowserFragment;
import mark.via.backup2.AppConfig;
import mark.via.error.ErrorFragment;
import mark.via.gip.R;
import mark.via.viewmodel.AppHolder;
import mark.via.viewmodel.StartupHelper;

public class Shell extends FragmentActivity {

    /**
     * Runs on the IO thread inside checkForUpdate. A file is downloaded only when the request
     * needs one; otherwise the pair's second element stays null, which applyLoadResult reads as
     * "open without a file".
     */
    private Pair createLoadResult(FileLoader.FileLoadRequest req) {
        File dest = null;
        if (req.needsFile()) {
            dest = FileLoader.downloadFile(this, req.getSource(), req.getTarget());
        }
        return new Pair<>(req, dest);
    }

    /**
     * Runs on the main thread with the pair from createLoadResult, and picks FileLoader.open or
     * openFile depending on whether a downloaded file exists.
     */
    private void applyLoadResult(Pair result) {
        File dest = (File) result.second;
        FileLoader.FileLoadRequest req = (FileLoader.FileLoadRequest) result.first;
        if (dest == null) {
            FileLoader.open(this, req);
        } else {
            FileLoader.openFile(this, req, dest);
        }
    }

    /**
     * Runs off the main thread through BackgroundTaskRunner. TLDs are always loaded, the homepage
     * only when the checker flag is set, and extras only when onCreate allowed them.
     */
    private void initAppState(boolean loadExtra) {
        if (DataChecker.getInstance().isChecked(12)) {
            HomepageGenerator.generateHomepage(this);
        }

        UrlUtils.loadTlds(this);

        if (loadExtra) {
            AppUtils.initExtras(this);
        }
    }

    public BrowserFragment getBrowserFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("BrowserFragment");
        // Looks up the tag used in onCreate's addFragment. It returns null before the fragment is
        // added, or when the ErrorFragment was shown instead.
        return fragment instanceof BrowserFragment ? (BrowserFragment) fragment : null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // 使用设置中指定的语言
        String preset = AppHolder.getConfig().getLanguage();
        // attachBaseContext runs before onCreate, so the language is read through AppHolder. An
        // empty setting leaves the system locale untouched.
        if (!TextUtils.isEmpty(preset)) {
            base = LocaleUtils.createLocalizedContext(base, LocaleListCompat.forLanguageTags(preset));
        }

        super.attachBaseContext(base);
    }

    /**
     * 分发按键事件，优先交给浏览器页面处理。
     *
     * @param event 按键事件。
     * @return 是否处理了事件。
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        BrowserFragment fragment = getBrowserFragment();
        // The fragment gets the key first only while isVisible() is true. If it does not consume the key,
        // normal dispatch still runs.
        if (fragment != null && fragment.isVisible()) {
            return fragment.onKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Timber.d("BrowserApp::onConfigurationChanged, check shouldNightMode2Change");
        super.onConfigurationChanged(newConfig);
        // Theme work happens only when the config reports that the night mode should change for
        // the current system night state. Otherwise the configuration change is ignored here.
        boolean app = AppHolder.getConfig().shouldNightModeChange(ThemeUtils.isSystemNightMode(this));
        if (app) {
            boolean flag = AppHolder.getConfig().isNightMode();
            setTheme(flag ? R.style.AppTheme_Night : R.style.AppTheme_Day);
            // The window background is set separately from the theme, so it is resolved again from
            // the newly set theme's windowBackground attribute.
            getWindow().setBackgroundDrawableResource(ResourceUtil.resolveAttribute(this, android.R.attr.windowBackground));
            // Every Switchable fragment is told the new mode, since the already inflated views
            // keep their old colours.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof Switchable) {
                    Switchable object = (Switchable) fragment;
                    object.onNightModeChanged(flag);
                }
            }

            Timber.d("BrowserApp::shouldNightMode2Change, setTheme. night: %s", flag);
        }
    }

    @SuppressLint("UnsafeExperimentalUsageWarning")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("Shell::onCreate");
        long start = SystemClock.uptimeMillis();

        // The system night state is stored before isNightMode is read, and the theme is set before
        // super.onCreate so that views inflated later use it.
        AppConfig app = AppHolder.getConfig();
        app.setSystemNightMode(ThemeUtils.isSystemNightMode(this));
        setTheme(app.isNightMode() ? R.style.AppTheme_Night : R.style.AppTheme_Day);

        super.onCreate(savedInstanceState);
        setContentView(ActivityUtils.createContentView(this));
        // This only runs on a fresh start; after recreation the fragment manager restores the
        // fragments itself.
        if (savedInstanceState == null) {
            boolean hasWebViewPkg;

            // 检测是否有可用的WebView
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                hasWebViewPkg = true;
            } else {
                // Below Lollipop a WebView is assumed to exist; from Lollipop on, a null package
                // info means no WebView provider is installed.
                hasWebViewPkg = WebViewUtils.getWebViewPackageInfo(this) != null;
            }

            // Extras load only with a WebView and a stored count of at least 1. For example, a
            // count of 0 gives false, so AppUtils.initExtras is skipped.
            boolean loadExtra = hasWebViewPkg;
            if (loadExtra) {
                loadExtra = app.getCount() >= 1;
            }

            if (hasWebViewPkg) {
                // 在后台初始化
                boolean b = loadExtra;
                // A final copy of loadExtra is needed for the lambda capture.
                Runnable task = () -> initAppState(b);
                // The background setup and the fragment add run at the same time; adding the
                // fragment does not wait for initAppState.
                BackgroundTaskRunner.execute(task);
                ActivityUtils.addFragment(this, BrowserFragment.class, null, "BrowserFragment");
            } else {
                Bundle bundle = ErrorFragment.createArguments(1);
                ActivityUtils.addFragment(this, ErrorFragment.class, bundle, null);
            }
        }

        long end = SystemClock.uptimeMillis();
        Timber.d("Shell::onCreate, cost time: %d", end - start);

        // Called on every onCreate, including recreation with saved state.
        StartupHelper.init(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }

        // 分发新的intent，直到有页面处理
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Fragments are asked in fragment manager order, and the loop stops at the first
            // IntentHandler that returns true. If none handles it, the intent is dropped.
            if (fragment instanceof IntentHandler) {
                IntentHandler object = (IntentHandler) fragment;
                if (object.handleIntent(intent)) {
                    break;
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BrowserFragment f = getBrowserFragment();
        if (f != null) {
            f.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * The request and download run on IO and opening runs on main. AutoDispose ends the
     * subscription with the activity lifecycle, so a late result is not applied to a finished
     * activity. Errors are only logged.
     */
    public void checkForUpdate() {
        Single.fromCallable(FileLoader::requestUpdate)
                .map(this::createLoadResult)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::applyLoadResult, Timber::e);
    }
}
