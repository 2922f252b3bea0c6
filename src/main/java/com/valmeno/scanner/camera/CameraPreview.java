/*
 * Holds the SurfaceHolder of BarcodeView's SurfaceView and gives it to the camera as its preview
 * display when CameraDriver configures the camera.
 */
package com.valmeno.scanner.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The surface the camera shows its preview on.
 */
public class CameraPreview {
    private final SurfaceHolder holder;

    public CameraPreview(SurfaceHolder holder) {
        this.holder = holder;
    }

    void setPreview(Camera camera) throws IOException {
        // An IOException from setPreviewDisplay goes back through configure to its caller.
        camera.setPreviewDisplay(holder);
    }
}
