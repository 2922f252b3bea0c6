package com.valmeno.scanner.camera;

/**
 * Listener for the camera's state, kept by the driver. No one listens yet.
 */
public interface CameraListener {
}
