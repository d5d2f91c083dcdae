/*
 * Performs no OVI check: the lifecycle calls ignore their input, getProgress always reports 0, and
 * getGenuineness throws UnsupportedOperationException.
 */
package com.belnovik.ssavp.sclib.ovichecker;

import com.belnovik.ssavp.sclib.exporter.ShotResults;

public class NullOviChecker implements IOviChecker {

    @Override
    public void init() {
    }

    @Override
    public void startAnalysis() {
    }

    @Override
    public void addShot(ShotResults shot) {
    }

    @Override
    public void endAnalysis() {
    }

    @Override
    public OVICheckResults getGenuineness() {
        throw new UnsupportedOperationException();
    }

    @Override
    public OVIProgress getProgress() {
        // Ranges is null here, not an empty array.
        return new OVIProgress(0, null);
    }
}
