/*
 * Decides whether a label is genuine by comparing the average OVI colour of shots taken at 0–20
 * degrees (pink band) with the average of shots at 40–90 degrees (green band). addShot adds each
 * in-band shot's R, G and B into that band's sums and count, and startAnalysis clears them so the
 * checker can be reused. getGenuineness turns each band's average into a hue and rates the gap
 * between the two hues. getProgress counts shots toward four per band and lists the bands that are
 * still short.
 */
package com.belnovik.ssavp.sclib.ovichecker;

import android.graphics.Color;

import com.belnovik.ssavp.sclib.exporter.ShotResults;

public class HueChecker implements IOviChecker {

    public static final float OVI_PINK_MIN_ANGLE = 0.0f;
    public static final float OVI_PINK_MAX_ANGLE = 20.0f;    
    public static final int OVI_PINK_MIN_CONFIDENCE = 4;

    public static final float OVI_GREEN_MIN_ANGLE = 40.0f;
    public static final float OVI_GREEN_MAX_ANGLE = 90.0f;    
    public static final int OVI_GREEN_MIN_CONFIDENCE = 4;

    /**
     * A hue gap from 11 to 90 degrees inclusive is genuine, from 6 up to but not including 11 is
     * unreliable, and anything else, smaller or above 90, is fake.
     */
    private static final float minGenuineDelta = 11.0f;
    private static final float maxGenuineDelta = 90.0f;
    private static final float minUnreliableDelta = 6.0f;

    /**
     * getRequiredAngleRanges returns these same shared arrays on every call, so callers must not
     * write into them.
     */
    private static final Range PINK_RANGE = new Range((int) OVI_PINK_MIN_ANGLE,
                    (int) OVI_PINK_MAX_ANGLE);
    private static final Range GREEN_RANGE = new Range((int) OVI_GREEN_MIN_ANGLE,
                    (int) OVI_GREEN_MAX_ANGLE);
    private static final Range[] PINK_AND_GREEN_RANGES = new Range[] {PINK_RANGE, GREEN_RANGE};
    private static final Range[] PINK_RANGES = new Range[] {PINK_RANGE};
    private static final Range[] GREEN_RANGES = new Range[] {GREEN_RANGE};
    private static final Range[] EMPTY_RANGE = new Range[0];

    private int pinkR, pinkG, pinkB, pinkNb;
    private int greenR, greenG, greenB, greenNb;

    @Override
    public void init() {

    }

    @Override
    public void startAnalysis() {
        pinkR = 0;
        pinkG = 0;
        pinkB = 0;
        pinkNb = 0;

        greenR = 0;
        greenG = 0;
        greenB = 0;
        greenNb = 0;
    }

    @Override
    public void addShot(ShotResults shot) {
        // Shots between 20 and 40 degrees, or outside 0 to 90, are dropped; the bounds are
        // inclusive, so exactly 20 counts as pink and exactly 40 as green.
        if (!isOVIAngle(shot.getAngle()))
            return;

        int r = shot.getOviR();
        int g = shot.getOviG();
        int b = shot.getOviB();

        if (isPinkAngle(shot.getAngle())) {
            pinkR += r;
            pinkG += g;
            pinkB += b;
            pinkNb++;
        } else if (isGreenAngle(shot.getAngle())) {
            greenR += r;
            greenG += g;
            greenB += b;
            greenNb++;
        }
    }

    @Override
    public void endAnalysis() {
    }

    @Override
    public OVICheckResults getGenuineness() {
        if (pinkNb == 0 || greenNb == 0)
            return OVICheckResults.UNRELIABLE;

        float delta = deltaHue();
        // Example: pink hue 10 and green hue 30 give a delta of 20, which is GENUINE; a delta of 8
        // gives UNRELIABLE; a delta of 3 or 120 gives FAKE.
        if ((delta >= minGenuineDelta) && (delta <= maxGenuineDelta))
            return OVICheckResults.GENUINE;
        else if ((delta >= minUnreliableDelta) && (delta < minGenuineDelta))
            return OVICheckResults.UNRELIABLE;
        return OVICheckResults.FAKE;
    }

    @Override
    public OVIProgress getProgress() {
        // Each band adds up to 50 and stops counting at four shots; integer division makes one
        // shot worth 12, so 1 pink and 7 green shots give 12 + 50 = 62.
        int progress = (Math.min(pinkNb, OVI_PINK_MIN_CONFIDENCE) * 50 / OVI_PINK_MIN_CONFIDENCE)
                        + (Math.min(greenNb, OVI_GREEN_MIN_CONFIDENCE) * 50 / OVI_GREEN_MIN_CONFIDENCE);
        return new OVIProgress(progress, getRequiredAngleRanges());
    }

    private float deltaHue() {
        if ((pinkNb == 0) || (greenNb == 0))
            return 0.0f;

        int pinkRAv = pinkR / pinkNb;
        int pinkGAv = pinkG / pinkNb;
        int pinkBAv = pinkB / pinkNb;

        int greenRAv = greenR / greenNb;
        int greenGAv = greenG / greenNb;
        int greenBAv = greenB / greenNb;

        float[] pinkHSV = new float[3];
        Color.RGBToHSV(pinkRAv, pinkGAv, pinkBAv, pinkHSV);

        float[] greenHSV = new float[3];
        Color.RGBToHSV(greenRAv, greenGAv, greenBAv, greenHSV);

        // "Hue range is [0,360]" (beware, this is the doc of Color.RGBToHSV_
        float delta = Math.abs(greenHSV[0] - pinkHSV[0]) % 360f;
        // Takes the shorter way round the hue circle, so hues 350 and 20 give 30 rather than 330,
        // and the result stays within 0 to 180.
        if (delta > 180f) {
            delta = 360f - delta;
        }

        return delta;
    }

    private boolean isOVIAngle(float angle) {
        return ((angle >= OVI_PINK_MIN_ANGLE) && (angle <= OVI_PINK_MAX_ANGLE))
                        || ((angle >= OVI_GREEN_MIN_ANGLE) && (angle <= OVI_GREEN_MAX_ANGLE));
    }

    private boolean isPinkAngle(float angle) {
        return ((angle >= OVI_PINK_MIN_ANGLE) && (angle <= OVI_PINK_MAX_ANGLE));
    }

    private boolean isGreenAngle(float angle) {
        return ((angle >= OVI_GREEN_MIN_ANGLE) && (angle <= OVI_GREEN_MAX_ANGLE));
    }

    /**
     * Returns only the bands with fewer than four shots; once both are covered it returns an empty
     * array.
     */
    private Range[] getRequiredAngleRanges() {
        if ((pinkNb >= OVI_PINK_MIN_CONFIDENCE) && (greenNb >= OVI_GREEN_MIN_CONFIDENCE))
            return EMPTY_RANGE;
        if (pinkNb >= OVI_PINK_MIN_CONFIDENCE)
            return GREEN_RANGES;
        if (greenNb >= OVI_GREEN_MIN_CONFIDENCE)
            return PINK_RANGES;
        return PINK_AND_GREEN_RANGES;
    }
}
