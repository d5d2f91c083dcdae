/*
 * Maps an exporter type to a new instance; HTML and any unmatched value give a ScanExporter.
 */
package com.belnovik.ssavp.sclib.exporter;

public class ScanExporterFactory {
    public enum Type {
        HTML,
        NULL
    }

    public static IScanExporter createScanExporter(Type type) {
        // A null type throws NullPointerException when it is switched on.
        switch (type) {
            case NULL:
                return new NullScanExporter();
            case HTML:
            default:
                return new ScanExporter();
        }
    }
}
