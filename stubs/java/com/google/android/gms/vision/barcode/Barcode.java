/*
 * Stand-in for Google Mobile Vision's Barcode: the decoded value and the format flags, with
 * Google's numeric values.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;

    public String displayValue;
}
