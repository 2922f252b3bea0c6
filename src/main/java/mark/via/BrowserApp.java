/*
 * Sets up process-wide state when the application process starts: the process name, the stored
 * configuration, the dependency component, file logging, a crash listener and a per-process
 * WebView data directory. onCreate runs these steps in a fixed order, and later steps depend on
 * earlier ones. The stored configuration must exist before the logger's background task reads its
 * version code. The static getters return null until onCreate has set their fields. File logging
 * is set up asynchronously: the log directory is prepared on an IO thread, and the tree is planted
 * later on the main thread.
 */
package mark.via;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.valmeno.support.crash.CrashHandler;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

import java.io.File;

import app.picker.Maybe;
import mark.via.base.FileLogTree;
import mark.via.util.FileUtils;
import mark.via.util.ProcessNameProvider;
import mark.via.backup2.AppConfig;
import mark.via.viewmodel.AppComponent;
import mark.via.viewmodel.AppComponentFactory;
import mark.via.viewmodel.AppModule;

/**
 * 程序的Application。
 */
public class BrowserApp extends Application {
    /**
     * Assigned in initComponent, together with instance, from an AppModule wrapping this
     * application.
     */
    private static AppComponent component;
    private static BrowserApp instance;

    /**
     * Filled from ProcessNameProvider at the very start of onCreate, so it is null before that
     * point.
     */
    private static String processName = null;
    private static AppConfig appConfig;

    public static AppComponent getComponent() {
        return component;
    }

    /**
     * The running application, set in onCreate.
     */
    public static BrowserApp getInstance() {
        return instance;
    }

    public static String getProcessName() {
        return processName;
    }

    public static AppConfig getConfig() {
        return appConfig;
    }

    /**
     * The crash listener only forwards to postCrashToMain, which moves handling onto the main
     * thread whatever thread crashed.
     */
    private void initCrashHandler() {
        CrashHandler.setListener((thread, ex) -> {
            postCrashToMain(thread, ex);
        });
    }

    private void initComponent() {
        instance = this;
        component = AppComponentFactory.builder().appModule(new AppModule(this)).build();
    }

    private void initHooks() {
    }

    /**
     * createLogDir runs on an IO scheduler and the tree is built on the main thread. An empty
     * Maybe means no log directory, so no file tree is planted. The tree keeps a count of 3 with
     * the given file pattern and only records WARN and above. Failures in the chain go to
     * Timber.e.
     */
    private void initLogger() {
        Single.fromCallable(this::createLogDir)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(optional -> {
                    if (!optional.isPresent()) {
                        return;
                    }

                    FileLogTree tree = FileLogTree.Builder.create()
                            .setDirectory(optional.get())
                            .setCount(3)
                            .setPattern("log-%g.txt")
                            .setMinLevel(Log.WARN)
                            .build();
                    // The builder's result is checked for null before planting, so a failed build
                    // just leaves file logging off.
                    if (tree != null) {
                        Timber.plant(tree);
                    }
                }, Timber::e);
    }

    /**
     * Application.getProcessName needs API 28, hence the early return below P. A WebView data
     * directory can't be shared by several processes, so any process whose name differs from the
     * package name gets its own suffix. This runs during onCreate, before any WebView is created.
     */
    private void initWebViewDataDir() {
        // 非主进程使用单独的WebView数据目录
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }

        String processName = Application.getProcessName();
        String packageName = getPackageName();
        if (!TextUtils.isEmpty(processName) && !processName.equals(packageName)) {
            WebView.setDataDirectorySuffix(processName);
        }
    }

    private void onCrashUi(Thread t, Throwable e) {
    }

    private void postCrashToMain(Thread t, Throwable e) {
        // A new main-looper Handler is made per crash, so onCrashUi always runs on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            onCrashUi(t, e);
        });
    }

    /**
     * Runs on the IO thread from initLogger and reads appConfig, so appConfig must already be
     * created.
     */
    private Maybe<String> createLogDir() {
        String dir = FileUtils.getDirPath(this, "logs");
        // 旧版本时清空日志目录后重建
        boolean needDelete = appConfig.getVersionCode() < 20220826;
        // When the stored version code is below the threshold, the whole logs directory is deleted
        // and made again empty. A null path skips this and yields an empty Maybe.
        if (needDelete && dir != null) {
            File file = new File(dir);
            FileUtils.delete(file);
            file.mkdirs();
        }

        return Maybe.ofNullable(dir);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uptime is taken after super.onCreate, so the logged cost covers only this class's own
        // setup.
        long start = SystemClock.uptimeMillis();
        Timber.d("BrowserApp::onCreate");

        processName = ProcessNameProvider.get(this);
        initHooks();
        // Created before initComponent and initLogger because the background createLogDir reads
        // it.
        appConfig = AppConfig.create(this);
        initComponent();

        initLogger();
        initCrashHandler();
        initWebViewDataDir();
        long time = SystemClock.uptimeMillis() - start;
        Timber.d("BrowserApp::onCreate, cost time: %d", time);
    }
}
