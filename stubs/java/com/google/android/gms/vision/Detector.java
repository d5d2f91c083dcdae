/*
 * Stand-in for Google Mobile Vision's Detector (com.google.android.gms:play-services-vision, whose
 * detectors run inside the Play services app): the processor that receives each frame's
 * detections, and the Detections holder that trackers receive.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> mProcessor;

    public abstract boolean isOperational();

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> mDetectedItems;

        public Detections(SparseArray<T> detectedItems) {
            mDetectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return mDetectedItems;
        }
    }
}
