/*
 * Builds a new ZXing MultiFormatReader for each call, with the POSSIBLE_FORMATS hint set to the
 * format list given at construction, so the reader only tries those formats. BarcodeView calls
 * createDecoder once per frame.
 */
package com.valmeno.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the readers for camera frames, limited to the given formats.
 */
public class DecoderFactory {
    private final List<BarcodeFormat> formats;

    public DecoderFactory(List<BarcodeFormat> formats) {
        this.formats = formats;
    }

    public MultiFormatReader createDecoder() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The list itself goes into the hints, so later changes made by its owner reach readers
        // made afterwards.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return reader;
    }
}
