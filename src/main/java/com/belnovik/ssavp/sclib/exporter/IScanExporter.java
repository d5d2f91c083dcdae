/*
 * Contract for exporters that receive each shot's results between startAnalysis and endAnalysis.
 */
package com.belnovik.ssavp.sclib.exporter;

public interface IScanExporter {

    String SCAN_EXPORT_FOLDER = "ovi-analysis";

    void init();

    void startAnalysis();

    void endAnalysis();

    void addShot(ShotResults shotResults);
}
