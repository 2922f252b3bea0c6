/*
 * String resource ids for the scan screen's title and decode error, in a class with no instances.
 */
package com.valmeno.scanner;

import mark.via.gip.R;

public final class ScannerStrings {
    public static final int SCAN_TITLE = R.string.scan_title;
    public static final int ERROR_DECODE_FAILED = R.string.scan_decode_failed;

    private ScannerStrings() {
    }
}
