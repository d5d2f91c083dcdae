package com.belnovik.ssavp.sclib.ui.camera;

/**
 * The camera autofocus management class.
 * This class is targeted for implementing different strategies of autofocus handling
 * based on various policies.
 *
 * NOTE: currently used is strategy of forced re-focusing based on the timeout from
 * last successfull re-focusing.
 */
public class AutofocusManager {
    private static final String TAG = AutofocusManager.class.getSimpleName();

    /**
     * Interface for triggering autofocus on the camera
     */
    public interface AutofocusControl {
        void triggerAutofocus();
    }

    // autofocus policy related timing properties
    private long beforeFocusFixDelay;
    private long afterFocusFixDelay;
    private long lastTickTime;
    private long lastFocusFixTime;
    private boolean focusLocked;
    private boolean needsForceFocus;

    private AutofocusControl autofocusControl;

    /**
     * Creates new instance of autofocus manager.
     *
     * @param afc the autofocus control
     * @param before time period to consider as needed in next refocus if since last successful refocus its passed
     * @param after time period to consider as not focused after last successful refocus, focus will considered
     * as valid only after this period
     */
    public AutofocusManager(AutofocusControl afc, long before, long after) {
        autofocusControl = afc;
        beforeFocusFixDelay = before;
        afterFocusFixDelay = after;
    }

    /**
     * Ticks the frame flow and
     * performs unified autofocus work for this tick
     *
     * @param currentFocusStatus current focus status
     */
    public synchronized void tick(boolean currentFocusStatus) {
        // Branch order matters. A pending forced focus wins first, then a timed refocus while
        // unlocked, then locking on a focused frame, then unlocking.
        long currentTime = System.currentTimeMillis();
        if (needsForceFocus) {
            needsForceFocus = false;
            lastTickTime = currentTime;
            autofocusControl.triggerAutofocus();
        } else if (!focusLocked && (currentTime - lastTickTime) >= beforeFocusFixDelay) {
            lastTickTime = currentTime;
            autofocusControl.triggerAutofocus();
        } else if (currentFocusStatus) {
            focusLocked = true;
            lastFocusFixTime = currentTime;
        } else if (!currentFocusStatus && focusLocked && (currentTime - lastFocusFixTime) >= afterFocusFixDelay) {
            focusLocked = false;
        }
    }

    /**
     * Forces autofocus. Important to note that this method doesn't imply
     * any side timings and next frame in the flow will be refocused
     * regardless of any processing.
     */
    public synchronized void forceFocus() {
        // Takes effect on the next tick, which clears the flag.
        needsForceFocus = true;
    }

}
