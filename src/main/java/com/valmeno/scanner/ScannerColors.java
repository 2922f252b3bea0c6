/*
 * Holds a color resource id as a constant, in a class with no instances.
 */
package com.valmeno.scanner;

import mark.via.gip.R;

public final class ScannerColors {
    /** The torch button's tint while the torch is on. */
    public static final int torchOn = R.color.scan_torch_on;

    private ScannerColors() {
    }
}
