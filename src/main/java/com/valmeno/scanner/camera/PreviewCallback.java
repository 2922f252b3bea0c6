/*
 * One-method callback that CameraDriver uses to pass a single preview frame with its size;
 * BarcodeView's decodeFrame implements it.
 */
package com.valmeno.scanner.camera;

import com.valmeno.scanner.FrameSize;

/**
 * Gets one preview frame (NV21 bytes of the given size), on the camera thread.
 */
public interface PreviewCallback {
    void onPreview(byte[] data, FrameSize size);
}
