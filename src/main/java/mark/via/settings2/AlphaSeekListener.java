/*
 * Ties a seek bar to a preview frame: each progress change replaces the frame's foreground with an
 * overlay from ThemeAlphaFragment.createOverlay, and only releasing the thumb writes the value to
 * the shared config and runs a DataChecker check.
 */
package mark.via.settings2;

import android.widget.FrameLayout;
import android.widget.SeekBar;

import app.picker.DataChecker;

/**
 * 透度调节监听器
 */
class AlphaSeekListener implements SeekBar.OnSeekBarChangeListener {
    final ThemeAlphaFragment fragment;
    final FrameLayout frame;

    AlphaSeekListener(ThemeAlphaFragment fragment, FrameLayout frame) {
        this.fragment = fragment;
        this.frame = frame;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        frame.setForeground(fragment.createOverlay(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        fragment.config.setThemeAlpha(seekBar.getProgress());
        DataChecker.getInstance().check(158);
    }
}
