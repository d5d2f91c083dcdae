/*
 * Stand-in for Google Mobile Vision's MultiProcessor: keeps one Tracker per tracking id, made by the
 * factory when the id first appears, and updates it with each frame's detections.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public class MultiProcessor<T> implements Detector.Processor<T> {

    private final Factory<T> mFactory;
    private final SparseArray<Tracker<T>> mTrackers = new SparseArray<>();

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracker<T> tracker = mTrackers.get(id);
            if (tracker == null) {
                tracker = mFactory.create(item);
                mTrackers.put(id, tracker);
            }
            tracker.onUpdate(detections, item);
        }
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {

        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }
}
