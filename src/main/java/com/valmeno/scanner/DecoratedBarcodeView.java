/*
 * A FrameLayout that stacks a BarcodeView filling the space and a white, centered status line near
 * the bottom. Its public methods pass straight through to the BarcodeView, so the host drives the
 * scanner's resume, pause, torch and callback from here and gets the inner view through
 * getBarcodeView for anything more.
 */
package com.valmeno.scanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import mark.via.gip.R;

/**
 * The scanner's camera view (BarcodeView) with a status line under the scan frame.
 */
public class DecoratedBarcodeView extends FrameLayout {
    private final BarcodeView barcodeView;
    private final TextView statusView;

    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barcodeView = new BarcodeView(context);
        // Added first so the status text is drawn on top of the preview.
        addView(barcodeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        statusView = new TextView(context);
        statusView.setTextColor(Color.WHITE);
        statusView.setGravity(Gravity.CENTER);
        // Shows the hint until setStatusText replaces it.
        statusView.setText(R.string.scan_hint);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        // Above the torch and gallery buttons.
        params.bottomMargin = Math.round(104 * getResources().getDisplayMetrics().density);
        addView(statusView, params);
    }

    public BarcodeView getBarcodeView() {
        return barcodeView;
    }

    public void setStatusText(String text) {
        statusView.setText(text);
    }

    public void decodeContinuous(BarcodeCallback callback) {
        barcodeView.decodeContinuous(callback);
    }

    public void setTorchOn() {
        // Has no effect while the camera is closed, because BarcodeView only passes the torch on
        // to an open camera.
        barcodeView.setTorch(true);
    }

    public void setTorchOff() {
        barcodeView.setTorch(false);
    }

    public void pause() {
        // The host calls pause and resume from its own lifecycle, and the camera is opened and
        // closed with them.
        barcodeView.pause();
    }

    public void resume() {
        barcodeView.resume();
    }

    /**
     * The camera and focus keys belong to the scanner while it is shown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
            // Returning true consumes these keys, so super and the default key handling never see
            // them.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
