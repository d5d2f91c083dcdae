package com.belnovik;

/**
 * A helper class that enables the error correction of a Reed-Solomon code through the native
 * library.
 */
public class ReedSolomon {
    private static final String TAG = ReedSolomon.class.getSimpleName();

    static {
        // These libraries are loaded when the class is initialized, before decode or init can run.
        System.loadLibrary("c++_shared");
        System.loadLibrary("iconv");
        System.loadLibrary("zxing-native");
        System.loadLibrary("ssavp");
    }

    /**
     * Decode the given data of the given length, the last ecSymbols of which are ECCodewords.
     * Return value is a boolean for the state of the error correction.
     *
     * @param data      the data array
     * @param length    the number of codewords
     * @param ecSymbols the number of ECCodewords
     * @return the result of the error correction
     */
    public native boolean decode(int[] data, int length, int ecSymbols);

    /**
     * Initializes the Reed-Solomon decoding mechanism.
     */
    public native void init(int primitive, int size, int generatorBase);
}
