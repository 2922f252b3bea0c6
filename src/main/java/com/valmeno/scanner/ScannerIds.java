/*
 * Resource ids kept as constants in a class with no instances; the first three are used as
 * Message.what codes.
 */
package com.valmeno.scanner;

import mark.via.gip.R;

/**
 * The scanner's view ids, and the Handler codes CameraInstance sends to its callback handler.
 */
public final class ScannerIds {
    /**
     * BarcodeView's handleMessage acts only on previewSizeReady and cameraError.
     */
    public static final int previewSizeReady = R.id.scan_preview_size_ready;
    public static final int cameraError = R.id.scan_camera_error;
    public static final int cameraClosed = R.id.scan_camera_closed;
    public static final int titleBar = R.id.scan_title_bar;
    public static final int barcodeView = R.id.scan_barcode_view;
    public static final int torchButton = R.id.scan_torch;
    public static final int galleryButton = R.id.scan_gallery;

    private ScannerIds() {
    }
}
