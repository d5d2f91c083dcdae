/*
 * Stand-in for libiconv.so, the character-set conversion library bundled for the native QR
 * decoding. Text conversion is done in Java by ZXing here, so this library is empty: it exists so
 * that System.loadLibrary("iconv") succeeds.
 */
