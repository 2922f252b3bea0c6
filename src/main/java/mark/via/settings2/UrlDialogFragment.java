/*
 * Shows a web page in a centered dialog: a WebView fills a RelativeLayout, and an OK bar pinned to
 * the bottom dismisses it. The address arrives in the fragment arguments built by createArguments.
 * onCreateView builds the views in code, onViewCreated loads the page or dismisses when no address
 * was given, and onResume sizes the window. onPause, onResume and onDestroyView keep the WebView's
 * own lifecycle in step with the fragment.
 */
package mark.via.settings2;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.Dimens;
import app.resources.ResourceUtil;
import app.resources.ViewBuilder;

import mark.via.base.BaseDialogFragment;
import mark.via.gip.R;

public class UrlDialogFragment extends BaseDialogFragment {
    private WebView webView;

    private void applyLayoutHeight(RelativeLayout relativeLayout) {
        // Both the layout and the WebView get a 156dp minimum, so the wrap-content dialog keeps
        // that height even when the page is short or still loading.
        relativeLayout.setMinimumHeight(Dimens.dpToPx(requireContext(), 156.0f));
    }

    private void applyWebViewHeight(WebView webView2) {
        webView2.setMinimumHeight(Dimens.dpToPx(requireContext(), 156.0f));
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void styleCloseButton(TextView textView) {
        textView.setText(android.R.string.ok);
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.v));
        // 17 is Gravity.CENTER. Text size unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the
        // pixel value from getDimensionPixelSize.
        textView.setGravity(17);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(0, ResourceUtil.getDimensionPixelSize(requireContext(), R.dimen.a5));
        textView.setOnClickListener(view -> onCloseClicked(view));
    }

    /**
     * The parameter order is url first and title second, even though the bundle is filled title
     * first.
     */
    public static Bundle createArguments(String str, String str2) {
        Bundle bundle = new Bundle();
        bundle.putString("title", str2);
        bundle.putString("url", str);
        return bundle;
    }

    public static UrlDialogFragment newInstance(String str, String str2) {
        Bundle createArguments = createArguments(str, str2);
        UrlDialogFragment fragment = new UrlDialogFragment();
        fragment.setArguments(createArguments);
        return fragment;
    }

    @Override
    public void onPause() {
        // The WebView is paused before the fragment's own pause and resumed after the fragment
        // resumes.
        this.webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside the dialog do not close it, but the back button still does.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // 17 is Gravity.CENTER. Width example: a 1080px screen at density 2.75 gives 1026
                // from the 95% term and 1100 for 400dp, so 1026; a 2000px screen at density 2
                // gives 1900 against 800, so 800.
                attributes.gravity = 17;
                // 95% of the screen width, at most 400dp
                attributes.width = Math.min((int) (((double) Dimens.getScreenWidth(requireContext())) * 0.95d), Dimens.dpToPx(requireContext(), 400.0f));
                // -2 is WRAP_CONTENT, so the height follows the content, with the 156dp minimums
                // as its floor.
                attributes.height = -2;
                window.setAttributes(attributes);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        String str = null;
        if (getArguments() != null) {
            str = getArguments().getString("url");
        }
        // A missing bundle, a missing key and an empty address all dismiss the dialog without
        // loading anything.
        if (str == null || str.isEmpty()) {
            dismiss();
            return;
        }
        this.webView.setWebChromeClient(new WebChromeClient());
        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        this.webView.setWebViewClient(new WebViewClient());
        if (Build.VERSION.SDK_INT >= 16) {
            this.webView.setScrollBarSize(ResourceUtil.getDimensionPixelSize(requireContext(), R.dimen.a2));
        }
        WebSettings settings = this.webView.getSettings();
        // -1 is WebSettings.LOAD_DEFAULT; the 2 passed to setOverScrollMode below is
        // View.OVER_SCROLL_NEVER.
        settings.setCacheMode(-1);
        settings.setLoadWithOverviewMode(false);
        this.webView.setOverScrollMode(2);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.loadUrl(str);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The bottom margin of 48 is the same value as the close button's height below.
        this.webView = (WebView) new ViewBuilder<>(new WebView(requireContext())).size(-1, -1).margin(0, 14, 0, 48, 1)
                .apply(view -> applyWebViewHeight(view)).build();
        TextView textView = (TextView) new ViewBuilder<>(new TextView(requireContext())).width(-1).heightWithUnit(48, 1)
                .background(ContextCompat.getDrawable(requireContext(), R.drawable.p)).apply(view -> styleCloseButton(view)).build();
        RelativeLayout relativeLayout = (RelativeLayout) new ViewBuilder<>(new RelativeLayout(requireContext())).size(-1, -1)
                .apply(layout -> applyLayoutHeight(layout)).build();
        relativeLayout.addView(this.webView);
        relativeLayout.addView(textView);
        // Copies the button's params into RelativeLayout.LayoutParams so a rule can be added; 12
        // is RelativeLayout.ALIGN_PARENT_BOTTOM.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(textView.getLayoutParams());
        // keep the close button at the bottom
        layoutParams.addRule(12, 1);
        textView.setLayoutParams(layoutParams);
        return relativeLayout;
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed with the view and the field is set to null, so it is released
        // even if the fragment instance lives on.
        WebView webView2 = this.webView;
        if (webView2 != null) {
            webView2.destroy();
            this.webView = null;
        }
        super.onDestroyView();
    }
}
