package com.belnovik.ssavp.sclib.ui.camera;

import android.os.Handler;
import android.os.Message;

import com.belnovik.ssavp.sclib.ui.camera.processor.LabelAuthProgress;
import com.belnovik.ssavp.sclib.ui.utils.StateResults;

/**
 * The abstract implementation of delegate for camera module.
 *
 */
public abstract class CameraDelegate extends Handler {
    /**
     * Ordinals are used as Message.what values. Reordering the constants changes those codes for
     * senders and for dispatchMessage alike.
     */
    public enum MessageId {
        ASYNC_INIT_DONE,
        STATE_RESULTS,
        LIBSSAVP_PROGRESS
    }

    /**
     * Dispatches message to appropriate delegate method.
     *
     * @param msg the message to dispatch
     */
    @Override
    public void dispatchMessage(Message msg) {
        // Overriding dispatchMessage replaces Handler's own routing, so every message, including
        // posted Runnables, is decoded here by what. A what outside the ordinals throws
        // ArrayIndexOutOfBoundsException.
        MessageId id = MessageId.values()[msg.what];
        switch (id) {
            case STATE_RESULTS: {
                // obj must hold the type that matches the id, or the cast throws.
                onStateResultsUpdate((StateResults) msg.obj);
                break;
            }
            case ASYNC_INIT_DONE: {
                onAsyncInitDone();
                break;
            }
            case LIBSSAVP_PROGRESS: {
                onLibssavpUpdate((LabelAuthProgress) msg.obj);
                break;
            }
        }
    }

    /**
     * Post update of result of authorization steps performed by the scan session.
     * @param stateResults the object containing new result of scan session step
     * @param delayed the delay to apply to message
     */
    public void sendStateResultsUpdate(StateResults stateResults, long delayed) {
        // Delivered on the looper this handler is bound to.
        Message msg = Message.obtain(this, MessageId.STATE_RESULTS.ordinal(), stateResults);
        // A zero or negative delay sends the message at once.
        if (delayed > 0) {
            this.sendMessageDelayed(msg, delayed);
        } else {
            this.sendMessage(msg);
        }
    }

    /**
     * Post notification of completing asynchronous initialization work.
     */
    public void sendAsyncInitDone() {
        Message msg = Message.obtain(this, MessageId.ASYNC_INIT_DONE.ordinal(), null);
        this.sendMessage(msg);
    }

    /**
     * Post update of result of every single captured frame of the live
     * camera preview, analyzed by libssavp library.
     * @param labelAuthProgress the label authentication progress object
     *                          containing libssavp frame analysis results
     */
    public void sendLibssavpProgress(LabelAuthProgress labelAuthProgress) {
        Message msg = Message.obtain(this, CameraDelegate.MessageId.LIBSSAVP_PROGRESS.ordinal(), labelAuthProgress);

        this.sendMessage(msg);
    }

    /**
     * Process update of new result of Scan Session Step.
     * @param stateResults the new result of Scan Session Step
     */
    public abstract void onStateResultsUpdate(StateResults stateResults);
    /**
     * Process update of capture frame analyzing results.
     * @param labelAuthProgress the label authentication progress object
     *                          containing libssavp frame analysis results
     */
    public abstract void onLibssavpUpdate(LabelAuthProgress labelAuthProgress);

    /**
     * Process invalid QR messages.
     */
    public abstract void onInvalidQRDetected();

    /**
     * Process asynchronous initialization complete notification.
     */
    public abstract void onAsyncInitDone();
}
