/*
 * Settings screen with two rows: one opens a dialog for choosing the theme overlay's alpha, the
 * other toggles a dim mode stored in the shared config. The dialog content is built once and
 * cached in rootView. It holds a preview frame and a seek bar whose AlphaSeekListener replaces the
 * frame's foreground with createOverlay's result while dragging and saves the alpha on release.
 * Reopening the dialog reuses the same views after detaching them from their previous parent, so
 * the last position is kept.
 */
package mark.via.settings2;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.picker.DataChecker;
import app.checklist.CheckableItem;
import app.checklist.CheckableItemAdapter;
import app.resources.Dimens;
import app.resources.ResourceUtil;
import app.resources.ToastUtils;
import app.resources.ViewBuilder;
import app.ui.fragment.PlaceholderFragment;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBar;

import java.util.ArrayList;
import java.util.List;

import mark.via.backup2.AppConfig;
import mark.via.backup2.SettingsApplier;
import mark.via.gip.R;
import mark.via.util.AppUtils;
import mark.via.util.TitleBarHelper;
import mark.via.viewmodel.AppHolder;

public class ThemeAlphaFragment extends PlaceholderFragment implements CheckableItemAdapter.OnItemClickListener {
    /**
     * Package-private so AlphaSeekListener can save the alpha through it.
     */
    final AppConfig config = AppHolder.getConfig();
    /**
     * Null until the first showAlphaDialog call; afterwards it holds the cached dialog content.
     */
    private View rootView = null;
    private CheckableItemAdapter adapter;

    /**
     * Returns a rounded rectangle filled with black at the given alpha. For example, progress 77
     * gives Color.argb(77, 0, 0, 0), about 30% opaque (77/255).
     */
    final Drawable createOverlay(int alpha) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(ResourceUtil.getDimension(requireContext(), R.dimen.ab));
        drawable.setColor(Color.argb(alpha, 0, 0, 0));
        return drawable;
    }

    private View buildContentView() {
        if (rootView == null) {
            LinearLayout root = new ViewBuilder<>(new LinearLayout(requireContext()))
                    .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT).setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .apply(ll -> ll.setOrientation(LinearLayout.VERTICAL))
                    .build();

            // Margins, padding and the trailing argument follow the same ViewBuilder convention
            // used for the seek bar below.
            FrameLayout preview = new ViewBuilder<>(new FrameLayout(requireContext()))
                    .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setMargins(22, 16, 22, 16, 1)
                    .build();

            TextView title = new ViewBuilder<>(new TextView(requireContext()))
                    .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setPadding(0, 32, 0, 32, 1)
                    .apply(this::styleTitleView)
                    .build();

            // The ContextThemeWrapper applies R.style.u to this seek bar only.
            SeekBar seekBar = new ViewBuilder<>(new SeekBar(new ContextThemeWrapper(requireActivity(), R.style.u)))
                    .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                    .setPadding(16, 0, 16, 0, 1)
                    .setMargins(16, 0, 16, 16, 1)
                    .apply(sb -> configureSeekBar(preview, sb))
                    .build();

            preview.addView(title);
            root.addView(preview);
            root.addView(seekBar);
            // Set after configureSeekBar attached the listener, so a nonzero saved value fires
            // onProgressChanged and the preview opens with its overlay. A saved 0 fires nothing
            // and leaves the frame without a foreground, which looks the same as a transparent
            // overlay.
            seekBar.setProgress(config.getThemeAlpha());

            rootView = root;
        } else {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    private void styleTitleView(TextView tv) {
        tv.setText(AppUtils.getPreviewText());
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(ResourceUtil.getAttrColor(requireContext(), R.attr.a4));
    }

    private void configureSeekBar(FrameLayout preview, SeekBar seekBar) {
        // With a maximum of 154, the alpha passed to createOverlay stays below 255, so the preview
        // never becomes fully black.
        seekBar.setMax(154);
        seekBar.setProgressDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ai));
        seekBar.setThumb(ContextCompat.getDrawable(requireContext(), R.drawable.aj));
        seekBar.setMinimumHeight(Dimens.dpToPx(requireContext(), 2));
        // The listener gets the preview frame so it can swap that frame's foreground on each
        // progress change.
        seekBar.setOnSeekBarChangeListener(new AlphaSeekListener(this, preview));
    }

    /**
     * Each call builds a new dialog around the same cached content from buildContentView.
     */
    private void showAlphaDialog() {
        DialogBuilder.with(requireContext())
                .setView(buildContentView())
                .show();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        List<CheckableItem> list = new ArrayList<>();
        // Item 2's initial check state is the saved dim-mode value, with the applier's default; the
        // applier's flags may not have taken a change made since.
        list.add(new CheckableItem(1, getString(R.string.i6)));
        list.add(new CheckableItem(2, getString(R.string.ft), getString(R.string.fu), config.isWebViewOptionEnabled(SettingsApplier.versionSupported)));

        adapter = new CheckableItemAdapter(list);
        adapter.setOnItemClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onConfigureTitleBar(TitleBar bar) {
        TitleBarHelper.setTitle(bar, R.string.a1);
    }

    @Override
    public void onItemClick(View view, CheckableItem item, int position) {
        switch (item.getId()) {
            case 1:
                showAlphaDialog();
                break;
            case 2: {
                // toggleChecked returns the new state, which is both shown and saved below.
                boolean enabled = item.toggleChecked();
                // The toast appears only when turning on, with JavaScript off, below Android 10
                // (API 29).
                if (enabled && !SettingsApplier.javaScriptEnabled &&
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    ToastUtils.show(requireContext(), R.string.jl);
                }

                // Saved before the row is redrawn and before the DataChecker check, so both see
                // the new value.
                config.setDimModeEnabled(enabled);
                adapter.notifyItemChanged(position);
                DataChecker.getInstance().check(158);
                break;
            }
        }
    }
}
