/*
 * Passes the IOviChecker calls through to the external LabelChecker. It packs each shot's colours
 * into integers, maps the library's verdict onto OVICheckResults, and unpacks the library's flat
 * progress array into ranges. init must run first because it creates the LabelChecker that every
 * other method uses. Calling init again keeps the same instance and re-initialises it.
 */
package com.belnovik.ssavp.sclib.ovichecker.libssavp;

import com.belnovik.CheckResults;
import com.belnovik.LabelChecker;
import com.belnovik.ssavp.sclib.exporter.ShotResults;
import com.belnovik.ssavp.sclib.ovichecker.IOviChecker;
import com.belnovik.ssavp.sclib.ovichecker.Range;

public class LibSSAVPChecker implements IOviChecker {

    private LabelChecker ssavpChecker;

    @Override
    public void init() {
        if (ssavpChecker == null) {
            ssavpChecker = new LabelChecker();
        }
        ssavpChecker.init();
    }

    @Override
    public void startAnalysis() {
        ssavpChecker.startAnalysis();
    }

    @Override
    public void addShot(ShotResults shot) {
        // Packs the channels as 0xRRGGBB, assuming each is within 0–255; for example 255,128,0
        // gives 0xFF8000.
        int ovi = (shot.getOviR() << 16) + (shot.getOviG() << 8) + shot.getOviB();
        int ref = (shot.getRefR() << 16) + (shot.getRefG() << 8) + shot.getRefB();
        ssavpChecker.shot(shot.getAngle(), ovi, ref);
    }

    @Override
    public void endAnalysis() {
        ssavpChecker.endAnalysis();
    }

    @Override
    public OVICheckResults getGenuineness() {
        CheckResults res = ssavpChecker.checkResults();
        OVICheckResults ovires = null;
        switch (res) {
            case GENUINE:
                ovires = OVICheckResults.GENUINE;
                break;
            case FAKE:
                ovires = OVICheckResults.FAKE;
                break;
            case UNRELIABLE:
                ovires = OVICheckResults.UNRELIABLE;
                break;
        }
        return ovires;
    }

    @Override
    public OVIProgress getProgress() {
        // data[0] is the progress value and the rest come as (min, max) pairs; {50, 0, 20, 40, 90}
        // gives progress 50 with ranges 0–20 and 40–90. A lone value after the last pair is
        // ignored.
        int[] data = ssavpChecker.progress();
        Range[] ranges = new Range[0];
        if (data.length > 1) {
            int size = (data.length - 1) / 2;
            ranges = new Range[size];
            for (int i = 0;i < size; ++i) {
                ranges[i] = new Range(data[2 * i + 1], data[2 * i + 2]);
            }
        }
        return new OVIProgress(data[0], ranges);
    }
}
