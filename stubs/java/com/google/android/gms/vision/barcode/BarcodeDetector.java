/*
 * Stand-in for Google Mobile Vision's BarcodeDetector, whose decoding engine is a module of the
 * Play services app. No such engine stands behind this stand-in, so isOperational() is false (as
 * the real detector answers while its module is not downloaded) and it never detects anything.
 * The app scans barcodes with ZXing instead (BarcodeReaderFragmentZXing).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    private final int mFormats;

    private BarcodeDetector(int formats) {
        mFormats = formats;
    }

    @Override
    public boolean isOperational() {
        return false;
    }

    public static class Builder {

        private int mFormats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            mFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(mFormats);
        }
    }
}
