/*
 * Holds one android.hardware.Camera and its state for the scanner. The call order is
 * setCameraPreview, open, configure, startPreview, and then requestPreviewFrame once per wanted
 * frame. close releases the camera. configure reads the preview size, which every frame later
 * carries. The previewing flag makes start and stop act only once each, and a null camera turns
 * the calls into no-ops.
 */
package com.valmeno.scanner.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.WindowManager;

import com.valmeno.scanner.FrameSize;

import java.io.IOException;
import java.util.List;

/**
 * Drives the device's camera (android.hardware.Camera). Every call runs on the camera thread.
 */
class CameraDriver {
    private final Context context;
    private Camera camera;
    private int cameraId;
    private CameraSettings settings;
    private CameraListener listener;
    private CameraPreview preview;
    /**
     * Filled in by configure and sent with every frame; it is the camera's default size, because
     * none is chosen here.
     */
    private FrameSize previewSize;
    /**
     * Tracks whether the preview is running, so start and stop act only once each and frames are
     * requested only while it runs.
     */
    private boolean previewing;

    CameraDriver(Context context) {
        this.context = context;
    }

    void setSettings(CameraSettings settings) {
        this.settings = settings;
    }

    void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    void setCameraPreview(CameraPreview preview) {
        this.preview = preview;
    }

    /**
     * Opens the first back camera, or camera 0 when there is none.
     */
    void open() {
        cameraId = 0;
        // The loop stops at the first back-facing camera.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // Camera.open throws a RuntimeException when the camera cannot be opened, for example when
        // it is in use or permission is missing; it is not caught here.
        camera = Camera.open(cameraId);
    }

    /**
     * Turns the preview to the screen, focuses continuously where the camera can, and hands the
     * camera the preview surface.
     */
    void configure() throws IOException {
        if (camera == null) {
            throw new IllegalStateException("Camera not open");
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Rotation 0 to 3 times 90 gives the screen turn in degrees: 0, 90, 180 or 270.
        int screen = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + screen) % 360) % 360 : (info.orientation - screen + 360) % 360);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // The list may be null; without continuous-picture focus the mode is left as it is.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read back after setParameters, so the size matches what the camera really uses.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewSize = new FrameSize(size.width, size.height);
        if (preview != null) {
            // setPreviewDisplay may throw IOException, which goes to configure's caller.
            preview.setPreview(camera);
        }
    }

    void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    void close() {
        if (camera != null) {
            // After release the object cannot be reused; the camera must be opened again.
            camera.release();
            camera = null;
        }
    }

    FrameSize getPreviewSize() {
        return previewSize;
    }

    /**
     * The next preview frame goes to the callback, once.
     */
    void requestPreviewFrame(PreviewCallback callback) {
        if (camera != null && previewing) {
            // One-shot: the callback receives exactly one frame, on the camera's callback thread,
            // with the size from configure.
            camera.setOneShotPreviewCallback((data, cam) -> callback.onPreview(data, previewSize));
        }
    }

    /**
     * The flash as a torch; a camera without the torch mode keeps its flash on instead.
     */
    void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        // Off always maps to OFF; on maps to TORCH when it is listed and to ON otherwise.
        String mode = !on ? Camera.Parameters.FLASH_MODE_OFF : modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)
                ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
        // Nothing is set when the camera lists no flash modes or lacks the chosen one.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
