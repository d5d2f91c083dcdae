/*
 * Stand-in for libzxing-native.so, a native build of the ZXing barcode library used by the label
 * tracker. The stand-in tracker (stubs/java/standin/LabelTrackerStandIn.java) uses ZXing's Java
 * library instead, so this library is empty: it exists so that System.loadLibrary("zxing-native")
 * succeeds.
 */
