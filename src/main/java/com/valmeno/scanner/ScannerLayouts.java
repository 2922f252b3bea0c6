/*
 * Holds the scan screen's layout resource id, in a class with no instances.
 */
package com.valmeno.scanner;

import mark.via.gip.R;

public final class ScannerLayouts {
    public static final int fragmentScan = R.layout.fragment_scan;

    private ScannerLayouts() {
    }
}
