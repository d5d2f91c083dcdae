/*
 * Stand-in for Google Mobile Vision's Tracker: follows one detected item; onUpdate is called with
 * each frame's detections that contain it.
 */
package com.google.android.gms.vision;

public abstract class Tracker<T> {

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }
}
