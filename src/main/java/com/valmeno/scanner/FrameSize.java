/*
 * An immutable pair of pixel sizes; BarcodeView uses it for the scan rectangle on screen, and
 * CameraDriver uses it for the frame size sent with each preview frame.
 */
package com.valmeno.scanner;

/**
 * A width and a height in pixels: a camera preview frame or the scan frame on screen.
 */
public class FrameSize {
    public final int width;
    public final int height;

    public FrameSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
