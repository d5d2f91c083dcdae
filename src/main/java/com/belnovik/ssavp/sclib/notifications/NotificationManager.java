package com.belnovik.ssavp.sclib.notifications;

import com.belnovik.ssavp.sclib.log.LogUtils;

import java.util.ArrayList;

/**
 * Internal centralized event handling. Registered listeners receive every pushed notification.
 */
public class NotificationManager {

    private static final String TAG = NotificationManager.class.getSimpleName();

    private static final NotificationManager sInstance = new NotificationManager();

    /**
     * Not synchronized; every call is expected on one thread.
     */
    private ArrayList<Listener> mListeners = new ArrayList<>(4);

    private NotificationManager() {}

    /**
     * @return the shared instance of NotificationManager.
     */
    public static NotificationManager getInstance() {
        return sInstance;
    }

    /**
     * A listener added twice is called twice per push. A null listener makes the next push throw.
     */
    public void register(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes one occurrence only.
     */
    public void unregister(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Centralized method for pushing notifications to all registered listeners.
     * @param evt The Event Type
     * @param data Data which is relevant to the event.
     */
    public void pushNotification(Notification evt, Object data) {
        LogUtils.d(TAG, "pushNotification() - event=" + evt + ", data=" + data);
        for (Listener listener : mListeners) {
            listener.onEvent(evt, data);
        }
    }

    /**
     * Events which should be handled
     */
    public enum Notification {
        /**
         * Signals Internet connectivity problems with the backend as a general issue.
         */
        INTERNET_CONNECTIVITY
    }

    /**
     * Interface for receiving the events from NotificationManager.
     */
    public interface Listener {
        /**
         * Callback invoked for each pushed event.
         * @param event The Event Type
         * @param data Data which is relevant to event.
         */
        void onEvent(Notification event, Object data);
    }


}
