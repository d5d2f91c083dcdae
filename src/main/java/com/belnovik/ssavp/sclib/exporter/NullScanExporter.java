/*
 * Exporter whose every method does nothing, so scanning can run without writing any output.
 */
package com.belnovik.ssavp.sclib.exporter;

public class NullScanExporter extends AbstractScanExporter {
    @Override
    public void init() {

    }

    @Override
    public void startAnalysis() {

    }

    @Override
    public void endAnalysis() {

    }

    @Override
    public void addShot(ShotResults shotResults) {

    }
}
