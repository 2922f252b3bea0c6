/*
 * Shows a page's title and URL with copy, certificate and share actions. onViewCreated reads url,
 * title and a flag bitmask from the arguments: bit 1 marks a secure page, which shows the
 * certificate action and colors the https scheme green, and bit 2 switches the copy action's
 * label. Tapping the URL toggles between a two-line form and a larger expanded form, and long
 * presses copy the URL or title. Action taps go to the HeaderActions listener, which onDestroyView
 * drops.
 */
package mark.via.dialog;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ToastUtils;

import mark.via.gip.R;

public class UrlHeaderFragment extends FloatFragment {

    private HeaderActions listener;
    private TextView urlView;

    /**
     * Expanded, size = min(3, length / 120). For example, 300 characters gives size 2,
     * which means 6 lines at 12sp. Lengths of 360 and more give 8 lines at 11sp. Under 120
     * characters gives 3 lines at 14sp.
     */
    private void setExpanded(boolean expanded) {
        // The length counted is that of the displayed, decoded URL text.
        if (expanded) {
            int size = Math.min(3, urlView.getText().length() / 120);
            urlView.setMaxLines((int) Math.ceil(size * 1.5 + 3));
            urlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 - size);
        } else {
            urlView.setMaxLines(2);
            urlView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
    }

    private void toggleMaxLines(View v) {
        // TextView.getMaxLines needs API 16, so on older versions a tap does nothing. A limit of 2
        // or less counts as collapsed; expanded forms always allow 3 or more lines, so each tap
        // flips the state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int maxLines = ((TextView) v).getMaxLines();
            setExpanded(maxLines <= 2);
        }
    }

    private void onCopy(View v) {
        if (listener != null) {
            listener.copy();
        }
    }

    private void onCertificateClick(View v) {
        if (listener != null) {
            listener.showCertificate();
        }
    }

    private void onShare(View v) {
        if (listener != null) {
            listener.share();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aq, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        TextView titleView = v.findViewById(R.id.fk);
        urlView = v.findViewById(R.id.fn);
        TextView openView = v.findViewById(R.id.fp);
        TextView copyView = v.findViewById(R.id.ff);
        ImageView shareView = v.findViewById(R.id.cj);

        // Missing arguments act as an empty bundle, so flag reads 0 and the page is treated as
        // neither secure nor bookmarked.
        Bundle params = getArguments() == null ? new Bundle() : getArguments();
        String url = params.getString("url");
        String title = params.getString("title");
        int flag = params.getInt("flag");
        boolean secure = (flag & 1) != 0;
        boolean bookmark = (flag & 2) != 0;

        // Only http and https URLs get text and listeners; for anything else the views keep what
        // the layout set.
        if (url == null || url.isEmpty() || !URLUtil.isNetworkUrl(url)) {
            return;
        }

        Context context = requireContext();
        SpannableString spannable = new SpannableString(Uri.decode(url));
        // The span from 0 to 5 covers the letters of https, not the colon and slashes.
        if (secure && url.startsWith("https://")) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#238e45")),
                    0, 5, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        if (start < end) {
            int titleColor = titleView.getTextColors().getDefaultColor();
            spannable.setSpan(new ForegroundColorSpan(titleColor),
                    start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        urlView.setText(spannable);
        urlView.setOnClickListener(this::toggleMaxLines);
        urlView.setOnLongClickListener(view -> {
            ToastUtils.copy(context, url, R.string.ms);
            return true;
        });

        titleView.setOnLongClickListener(view -> {
            // An empty or missing title is not copied, but the long press is still consumed.
            if (title != null && !title.isEmpty()) {
                ToastUtils.copy(context, title, R.string.mr);
            }
            return true;
        });
        titleView.setText(title == null || title.isEmpty() ? context.getString(R.string.nb) : title);

        copyView.setText(bookmark ? R.string.l6 : R.string.l5);
        copyView.setOnClickListener(this::onCopy);

        openView.setVisibility(secure ? View.VISIBLE : View.GONE);
        openView.setOnClickListener(this::onCertificateClick);

        shareView.setVisibility(url.length() > 512 ? View.GONE : View.VISIBLE);
        shareView.setOnClickListener(this::onShare);
    }

    public void setListener(HeaderActions listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        if (listener != null) {
            listener = null;
        }
        super.onDestroyView();
    }

    public interface HeaderActions {
        void showCertificate();

        void copy();

        void share();
    }

}
