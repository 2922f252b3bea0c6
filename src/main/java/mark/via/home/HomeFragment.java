/*
 * Shows a live preview of the homepage design and hosts the settings panels that edit it through a
 * DesignViewModel scoped to this fragment. onViewCreated builds the WebView, loads the generated
 * homepage and subscribes to the four view model events: rebuild and reload, background reload,
 * cache clear and panel close. The background is either a colour or a bitmap decoded off the main
 * thread. applyOverlay dims it and sets it as the WebView's own view background. The WebView is
 * destroyed in onDestroy.
 */
package mark.via.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import androidx.lifecycle.ViewModelProvider;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import androidx.core.view.ViewCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.valmeno.support.widget.TitleBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;
import timber.log.Timber;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import app.browser.util.WebViewUtils;
import app.picker.DataChecker;
import app.ui.fragment.TitleBarFragment;
import app.bundle.DebouncedClickListener;
import app.resources.Dimens;
import mark.via.util.ImageScaler;
import app.resources.Lifecycles;
import app.resources.PanelBackgrounds;
import app.resources.ResourceUtil;

import mark.via.viewmodel.AppHolder;
import mark.via.homepage.HomepageGenerator;
import mark.via.util.TitleBarHelper;
import mark.via.backup2.AppConfig;
import mark.via.gip.R;
import mark.via.background.BackgroundManager;
import mark.via.settings.appearance.BackgroundSettingsFragment;
import mark.via.settings.appearance.FavoritesSettingsFragment;
import mark.via.settings.appearance.HomeGeneralSettingsFragment;
import mark.via.settings.appearance.LogoSettingsFragment;
import mark.via.settings.appearance.SearchBarSettingsFragment;

/**
 * Full-screen homepage design preview. A scaled, non-interactive WebView shows the generated
 * homepage over the chosen background, and the radio bar opens one settings panel at a time.
 * System bar state is saved when the view is created and put back in onDestroyView().
 */
public class HomeFragment extends TitleBarFragment {

    private FrameLayout webContainer;
    private FrameLayout panelContainer;
    private RadioGroup radioGroup;

    private AppConfig settings;
    private DesignViewModel viewModel;

    /**
     * Lives on the fragment, so it survives view recreation; onViewCreated re-checks it in the
     * radio bar, where View.NO_ID (-1) leaves nothing checked.
     */
    private int selectedId = View.NO_ID;
    private WebView webView;

    /**
     * Background drawn behind the page before dimming; null until loadBackground sets a colour or
     * bitmap.
     */
    private Drawable backgroundDrawable;
    /**
     * Last alpha passed to BackgroundManager.dim. applyOverlay skips work when the new alpha
     * equals it. Resetting it to -1 whenever backgroundDrawable changes makes the next call
     * repaint, unless the alpha itself comes back as -1.
     */
    private int overlayAlpha;
    /**
     * Opaque dark grey used for the status bar, navigation bar, content background and title bar
     * while this screen is shown.
     */
    private final int defaultBarColor = 0xFF222222;
    /**
     * Window state captured by saveSystemBars before this screen recolours the bars, and written
     * back by applySystemBars.
     */
    private int systemUiVisibility;

    private int statusBarColor;

    private int navigationBarColor;

    public HomeFragment() {
        backgroundDrawable = null;
        overlayAlpha = -1;
    }

    /**
     * Streams homepage.css from the app files directory for the WebView to read. If the file is
     * missing, the exception is printed and null is returned, which lets the WebView load the
     * request normally.
     */
    private WebResourceResponse createHomepageCss() {
        WebResourceResponse webResourceResponse = null;
        try {
            webResourceResponse = new WebResourceResponse("text/css", "UTF-8", new BufferedInputStream(new FileInputStream(
                    new File(requireContext().getFilesDir(), "homepage.css").getAbsolutePath())));
            // Response headers can only be set from API 21; no-cache keeps the WebView from
            // reusing an older copy of the stylesheet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Map<String, String> map = new HashMap<>();
                map.put("Cache-Control", "no-cache");
                map.put("Access-Control-Allow-Origin", "*");
                map.put("Content-Type", "text/css");
                webResourceResponse.setResponseHeaders(map);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return webResourceResponse;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    private void initWebView() {
        //create WebView
        webView = new WebView(requireContext());
        // Added to the container first. The touch listener that follows returns true for every
        // event, so the preview never scrolls, follows links or takes clicks.
        webContainer.addView(webView);
        //set WebView View options
        //disable WebView View touch
        webView.setOnTouchListener((v, event) -> true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        //WebView initial background
        webView.setBackgroundColor(0);
        //scale the WebView UI
        webView.setScaleX(0.95f);
        // With the default centre pivot, scaling both axes to 0.95 shrinks the page by 5 percent,
        // leaving about 2.5 percent on each side. The transparent page colour set above lets the
        // view background painted by applyOverlay show behind the page content.
        webView.setScaleY(0.95f);
        webView.setClickable(false);
        webView.setFocusable(false);
        //set WebView settings
        final WebSettings webSettings = webView.getSettings();
        // LOAD_NO_CACHE makes every load and reload fetch fresh content instead of cached copies.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        // Both overloads serve the same stylesheet: WebView calls the WebResourceRequest one on
        // API 21 and later and the String one on older releases. Any URL ending in homepage.css is
        // answered from the local file; every other request returns null and loads normally.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().endsWith("homepage.css")) {
                    return createHomepageCss();
                }
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url == null) return null;
                if (url.endsWith("homepage.css")) {
                    return createHomepageCss();
                }
                return null;
            }
        });
        // Clips the page to a rounded rectangle the size of the view, with the corner radius from
        // resources; outlines exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                            ResourceUtil.getDimension(requireContext(), R.dimen.ab));
                }
            });
            webView.setClipToOutline(true);
        }
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Observer callbacks: the delivered value is ignored, and only the arrival of the event
     * matters.
     */
    private void onDesignChanged(Boolean value) {
        refreshHomepage();
    }

    private void onBackgroundReset(Void value) {
        loadBackground();
    }

    private void clearWebViewCache(Boolean value) {
        // false clears only the in-memory cache and keeps cached files on disk.
        webView.clearCache(false);
    }

    private void closePanel(Boolean value) {
        selectCategory(View.NO_ID);
    }

    private void reloadWebView(String url) {
        // The emitted string is unused. The page already loaded by loadUrl in onViewCreated is
        // reloaded, and its stylesheet request passes through the interceptor again.
        webView.reload();
    }

    /**
     * End action of the slide-down: restores the collapsed radio bar background and marks the
     * panel GONE, which selectCategory checks before sliding it back up.
     */
    private void onPanelHidden() {
        // panel is hidden
        Drawable navBackground = PanelBackgrounds.createBackground(requireContext(), true);
        ViewCompat.setBackground(radioGroup, navBackground);
        panelContainer.setVisibility(View.GONE);
    }

    private void showPanel() {
        panelContainer.setVisibility(View.VISIBLE);
    }

    /**
     * End action of the slide-up: gives the radio bar the expanded background while the panel is
     * open.
     */
    private void onPanelShown() {
        // panel is shown
        Drawable navBackground = PanelBackgrounds.createExpandedBackground(requireContext());
        ViewCompat.setBackground(radioGroup, navBackground);
    }

    /**
     * Replaces the background with the decoded bitmap and resets the alpha cache so applyOverlay
     * repaints with the new drawable.
     */
    private void onBackgroundLoaded(BitmapDrawable background) {
        backgroundDrawable = background;
        overlayAlpha = -1;
        applyOverlay();
    }

    /**
     * Re-applies dimming first, since a design change may alter the dim alpha. It then regenerates
     * the homepage and reloads the WebView on the main thread; errors are only logged.
     */
    private void refreshHomepage() {
        applyOverlay();
        HomepageGenerator.prepareHomepage(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(
                        s -> reloadWebView(s),
                        Timber::e
                );
    }

    /**
     * Writes back the visibility flags and bar colours captured by saveSystemBars; on API 28 and
     * later the navigation bar divider takes the navigation bar colour. Does nothing below API 21
     * or without a window.
     */
    private void applySystemBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Activity activity = requireActivity();
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(navigationBarColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(navigationBarColor);
        }
    }

    private void saveSystemBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Activity activity = requireActivity();
        Window window = activity.getWindow();
        systemUiVisibility = window.getDecorView().getSystemUiVisibility();
        statusBarColor = window.getStatusBarColor();
        navigationBarColor = window.getNavigationBarColor();
    }

    /**
     * NO_ID slides the panel down by its own height and hides it at the end. Any other id slides a
     * GONE panel back to 0 and swaps in the matching settings fragment. Both animations take 200
     * ms, and the curve (0.2, 0.2, 0.8, 0.8) has both control points on the diagonal, so its
     * timing is linear.
     */
    private void selectCategory(int selected) {
        if (selected == View.NO_ID) {
            if (panelContainer.getVisibility() == View.VISIBLE) {
                ViewCompat.animate(panelContainer)
                        .translationY(panelContainer.getHeight())
                        .withEndAction(() -> onPanelHidden())
                        .setDuration(200)
                        .setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f))
                        .start();
            }
            selectedId = selected;
            return;
        }
        // Only a GONE panel is animated in; if it is already open, choosing another category only
        // swaps the fragment.
        if (panelContainer.getVisibility() == View.GONE) {
            ViewCompat.animate(panelContainer)
                    .translationY(0)
                    .withStartAction(() -> showPanel())
                    .withEndAction(() -> onPanelShown())
                    .setDuration(200)
                    .setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f))
                    .start();
        }
        Class fragmentClazz = null;
        if (selected == R.id.d3) {
            fragmentClazz = LogoSettingsFragment.class;
        } else if (selected == R.id.d1) {
            fragmentClazz = BackgroundSettingsFragment.class;
        } else if (selected == R.id.d2) {
            fragmentClazz = FavoritesSettingsFragment.class;
        } else if (selected == R.id.d4) {
            fragmentClazz = SearchBarSettingsFragment.class;
        } else if (selected == R.id.d0) {
            fragmentClazz = HomeGeneralSettingsFragment.class;
        }
        // An unmatched id leaves selectedId and the shown fragment as they were.
        if (fragmentClazz == null) {
            return;
        }
        selectedId = selected;
        // replace removes whatever panel fragment sits in the panel container, so at most one is
        // shown; the nulls mean no argument Bundle and no tag.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.bg, fragmentClazz, null, null)
                .commit();
    }

    /**
     * Returns early until initWebView has run and after onDestroy clears webView. onViewCreated
     * calls it through webView.post, so it usually runs once the WebView has been laid out.
     */
    private void loadBackground() {
        if (webView == null) {
            return;
        }
        String backgroundPath = settings.getBackgroundImage();
        // Falls back to a colour when no image file exists at the saved path. A saved colour of -1
        // is written by resetDesign and is also the int form of opaque white; it is replaced by
        // the theme attribute colour.
        if (!new File(backgroundPath).exists()) {
            int color = settings.getBackgroundColor();
            if (color == -1) {
                color = ResourceUtil.getAttrColor(requireContext(), R.attr.z);
            }
            backgroundDrawable = new ColorDrawable(color);
            overlayAlpha = -1;
            applyOverlay();
            return;
        }
        // The size is read on the main thread before work moves to the io scheduler. fromCallable
        // completes empty on a null result, so a failed decode leaves the previous background in
        // place. The subscription is bound to the view lifecycle and is disposed with the view.
        final int height = webView.getHeight(), width = webView.getWidth();
        Maybe
                .fromCallable(() -> {
                    Bitmap bitmap = ImageScaler.decodeSampled(backgroundPath, width, height);
                    if (bitmap != null) {
                        return new BitmapDrawable(bitmap);
                    } else {
                        return null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(Lifecycles.bindTo(getViewLifecycleOwner()))
                .subscribe(
                        d -> onBackgroundLoaded(d),
                        Timber::e
                );
    }

    /**
     * Stacks a black dim layer over the background. Base alpha is 128 (kept to 100) for a light
     * saved colour and 64 otherwise, or 0 when dimming is off. The larger of that and the dim percent wins. It is
     * used as a percent: 64 gives 64 / 100 * 255 = 163.
     */
    private void applyOverlay() {
        if (webView == null) {
            return;
        }
        // With nothing loaded yet, the theme colour fills the view without dimming and the alpha
        // cache stays untouched.
        if (backgroundDrawable == null) {
            ViewCompat.setBackground(webView, new ColorDrawable(ResourceUtil.getAttrColor(requireContext(), R.attr.z)));
            return;
        }
        int alpha = BackgroundManager.getDimAlpha(settings, viewModel.getBackgroundInfo());
        // Skips rebuilding the dimmed drawable when this same drawable was already painted with
        // this alpha.
        if (overlayAlpha == alpha) {
            return;
        }
        overlayAlpha = alpha;
        ViewCompat.setBackground(webView, BackgroundManager.dim(backgroundDrawable, alpha));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the bars are recoloured below, so onDestroyView can put back the
        // original state.
        saveSystemBars();
        Dimens.setStatusBarColor(requireActivity(), defaultBarColor);
        Dimens.setNavigationBarColor(requireActivity(), defaultBarColor);
        ViewCompat.setBackground(contentLayout, new ColorDrawable(defaultBarColor));
        // init ui
        webContainer = view.findViewById(R.id.bf);
        panelContainer = view.findViewById(R.id.bg);
        radioGroup = view.findViewById(R.id.d5);
        radioGroup.check(selectedId);
        //set radioGroup background
        Drawable navBackground = PanelBackgrounds.createBackground(requireContext(), true);
        ViewCompat.setBackground(radioGroup, navBackground);
        Drawable panelBackground = PanelBackgrounds.createBackground(requireContext(), true);
        ViewCompat.setBackground(panelContainer, panelBackground);
        //click radio button to choose which fragment to show
        final int chidCount = radioGroup.getChildCount();
        // Each radio button gets a debounced click listener. Tapping the open category closes the
        // panel and clears the check; tapping another opens it and checks that button.
        for (int i = 0; i < chidCount; i ++) {
            final View button = radioGroup.getChildAt(i);
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    if (selectedId == v.getId()) {
                        selectCategory(View.NO_ID);
                        radioGroup.clearCheck();
                    } else {
                        selectCategory(v.getId());
                        radioGroup.check(v.getId());
                    }
                }
            });
        }
        // init the webview to show homepage
        initWebView();
        // generate homepage and load to webview
        HomepageGenerator.prepareHomepage(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(
                        s -> loadUrl(s),
                        Timber::e
                );
        // receive changes of the homepage
        viewModel.designChangedLive.observe(getViewLifecycleOwner(), this::onDesignChanged);
        // Observers use the view lifecycle owner, so they stop with this view and are registered
        // anew on recreation. A value the LiveData already holds is delivered when they become
        // active.
        viewModel.resetEventLive.observe(getViewLifecycleOwner(), this::onBackgroundReset);
        viewModel.cacheClearLive.observe(getViewLifecycleOwner(), this::clearWebViewCache);
        // Closes the panel when resetDesign posts applyTrigger.
        viewModel.applyLive.observe(getViewLifecycleOwner(), this::closePanel);
        // load background picture and to be overlay blended
        webView.post(() -> loadBackground());
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.t, container, false);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar titleBar) {
        super.onConfigureTitleBar(titleBar);
        TitleBarHelper.setTitle(titleBar, R.string.ky);
        // Matches the bar colour set in onViewCreated; title content is drawn white against it.
        titleBar.setBackgroundColor(defaultBarColor);
        titleBar.setContentColor(0xFFFFFFFF);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the model and its LiveData last as long as this fragment
        // instance, across view recreation.
        viewModel = new ViewModelProvider(this).get(DesignViewModel.class);
        settings = AppHolder.getConfig();
        DataChecker.getInstance().checkAll(13, 12);
    }

    @Override
    public void onDestroy() {
        DataChecker.getInstance().check(1);
        // Saves the checker's serialized state into the config as the screen goes away.
        AppHolder.getConfig().saveCheckedState(DataChecker.getInstance().serializeChecked());
        // The WebView is detached from its container before WebViewUtils destroys it. Clearing the
        // field turns later loadBackground and applyOverlay calls into no-ops.
        webContainer.removeAllViews();
        WebViewUtils.destroyWebView(webView);
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the view is torn down and puts back the bar state saved in onViewCreated.
        applySystemBars();
    }

}
