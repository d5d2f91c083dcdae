package com.belnovik.ssavp.sclib.ui.utils;

/**
 * Interface with onTaskCompleted method
 *
 */
public interface TaskCompletedListener {

    /**
     * Carries no result; implementers only learn that the task finished.
     */
    void onTaskCompleted();

}
