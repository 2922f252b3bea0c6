package com.valmeno.scanner.camera;

/**
 * The options the camera is opened with. The scanner keeps the defaults: the first back camera,
 * continuous focus where the camera has it.
 */
public class CameraSettings {
}
