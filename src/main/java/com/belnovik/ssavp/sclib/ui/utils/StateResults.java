/*
 * Holds the mutable results of one processing run: the current phase, located screen points, a
 * captured image and its decoded text, angle and progress values, luminosity and a timeout flag.
 * Setters store what they are given, and getters return the stored references, arrays included.
 * notTooDeepCopy builds a snapshot with its own arrays. The nested enums list the phases a run
 * moves through and the material verdicts with their integer codes.
 */
package com.belnovik.ssavp.sclib.ui.utils;

import android.graphics.Bitmap;
import android.graphics.Point;

public class StateResults {

    // State indicates the current phase of processing
    private State state = State.READ_HRC;
    private Point[] hrcScreenPoints;
    private Bitmap hrcImage;
    private String hrc;
    private int oviViewingAngle;
    private Point[] markerScreenPoints;
    /**
     * Stored as passed in, so a caller that later changes this array also changes what getProgress
     * returns.
     */
    private int[] progress;
    private double luminosity;
    private boolean timeout;
    private float angleProgress;

    /**
     * Copies scalars, the String and the Bitmap reference as they are, and gives each of the three
     * arrays a fresh array of the same length. Array elements are not cloned, so the Point objects
     * are shared with this instance. Replacing an element in the copy's arrays does not affect the
     * original.
     */
    public StateResults notTooDeepCopy() {
        StateResults stateResults = new StateResults();

        stateResults.state = state;
        stateResults.oviViewingAngle = oviViewingAngle;
        stateResults.hrcImage = hrcImage;
        stateResults.hrc = hrc;
        stateResults.luminosity = luminosity;
        stateResults.timeout = timeout;
        stateResults.angleProgress = angleProgress;

        // A null array stays null in the copy. A 4-element array becomes a new 4-slot array that
        // refers to the same four Point objects.
        if (hrcScreenPoints != null) {
            stateResults.hrcScreenPoints = new Point[hrcScreenPoints.length];
            System.arraycopy(hrcScreenPoints, 0, stateResults.hrcScreenPoints, 0, hrcScreenPoints.length);
        }

        if (markerScreenPoints != null) {
            stateResults.markerScreenPoints = new Point[markerScreenPoints.length];
            System.arraycopy(markerScreenPoints, 0, stateResults.markerScreenPoints, 0, markerScreenPoints.length);
        }

        if (progress != null) {
            stateResults.progress = new int[progress.length];
            System.arraycopy(progress, 0, stateResults.progress, 0, progress.length);
        }

        return stateResults;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * Returns the internal array itself, not a copy, unlike the arrays produced by notTooDeepCopy.
     */
    public Point[] getHrcScreenPoints() {
        return hrcScreenPoints;
    }

    public void setHrcScreenPoints(Point[] hrcScreenPoints) {
        this.hrcScreenPoints = hrcScreenPoints;
    }

    public Bitmap getHrcImage() {
        return hrcImage;
    }

    public void setHrcImage(Bitmap hrcImage) {
        this.hrcImage = hrcImage;
    }

    public String getHrc() {
        return hrc;
    }

    public void setHrc(String hrc) {
        this.hrc = hrc;
    }

    public int getOviViewingAngle() {
        return oviViewingAngle;
    }

    public void setOviViewingAngle(int oviViewingAngle) {
        this.oviViewingAngle = oviViewingAngle;
    }

    public Point[] getMarkerScreenPoints() {
        return markerScreenPoints;
    }

    public void setMarkerScreenPoints(Point[] markerScreenPoints) {
        this.markerScreenPoints = markerScreenPoints;
    }

    public int[] getProgress() {
        return progress;
    }

    public void setProgress(int[] progress) {
        this.progress = progress;
    }

    public double getLuminosity() {
        return luminosity;
    }

    public void setLuminosity(double luminosity) {
        this.luminosity = luminosity;
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public float getAngleProgress() {
        return angleProgress;
    }

    public void setAngleProgress(float angleProgress) {
        this.angleProgress = angleProgress;
    }

    /**
     * Processing phases in order. Every new instance, including one made by the copy constructor
     * path, starts at READ_HRC until setState or the copy overwrites it.
     */
    public enum State {
        READ_HRC,
        AUTHENTICATE_MATERIAL,
        DONE
    }

    ;

    /**
     * Each verdict carries a fixed integer code from 1 (GENUINE) to 5 (UNDEFINED), which getValue
     * returns.
     */
    public enum Material {
        GENUINE(1),
        UNRELIABLE(2),
        FAKE(3),
        TIMEOUT(4),
        UNDEFINED(5);

        int value;

        Material(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    ;
}
