/*
 * One-method callback through which BarcodeView hands over each decoded code.
 */
package com.valmeno.scanner;

/**
 * Told on the main thread of each code read from the camera.
 */
public interface BarcodeCallback {
    void barcodeResult(BarcodeResult result);
}
