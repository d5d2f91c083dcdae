/*
 * Keeps the library's configuration in static fields that init(Context) fills from Android
 * resources. Each getter returns the value from the last init, so before init it gives null, false
 * or zero. init also builds the list of stamp descriptors from the registered stamp ids and makes
 * the first one the default. getStampDescriptorFromQR then matches scanned codes against that list
 * by prefix. Calling init again rereads every value and rebuilds the list.
 */
package com.belnovik.ssavp.sclib;

import android.content.Context;
import android.content.res.Resources;

import com.belnovik.ssavp.sclib.resources.Stamps.StampDescriptor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Static configuration of the library, read once in {@link #init(Context)} from the settings
 * resources (res/values/settings.xml) and the stamp descriptors they register.
 */
public class Settings {

    private static String serverURL;
    private static boolean fakeServer;
    private static boolean simulateSlowServer;
    private static boolean disablePushNotification;
    private static String staticRegistrationID;
    private static boolean debugMode;
    private static boolean nsDebugMode;
    private static boolean cameraDebugMode;
    private static boolean storeCameraFramesSDCard;
    private static boolean qrLockAutofocus;
    private static boolean dynamicQR;
    private static String dynamicLabelQRPrefix;
    private static boolean libssavpDecodeQR;
    private static long productInformationTimeout;
    private static long barcodeScanningTimeout;
    private static long qrDetectionTimeout;
    private static long stampProcessingTimeout;
    private static int historySize;
    private static float qrMaxAcceptedBlurrinessForNS;
    private static StampDescriptor defaultStampDescriptor;
    /**
     * Final and reused across init calls. init clears and refills it in place, so the collection
     * returned by getRegisteredStampDescriptors shows the new contents.
     */
    private static final ArrayList<StampDescriptor> stampDescriptors = new ArrayList<>();

    public static void init(Context context) {
        Resources res = context.getResources();
        serverURL = res.getString(R.string.settings_server_url);
        fakeServer = res.getBoolean(R.bool.settings_fake_server);
        simulateSlowServer = res.getBoolean(R.bool.settings_simulate_slow_server);
        disablePushNotification = res.getBoolean(R.bool.settings_disable_push_notification);
        staticRegistrationID = res.getString(R.string.settings_static_registration_id);
        debugMode = res.getBoolean(R.bool.settings_debug_mode);
        nsDebugMode = res.getBoolean(R.bool.settings_ns_debug_mode);
        cameraDebugMode = res.getBoolean(R.bool.settings_camera_debug_mode);
        storeCameraFramesSDCard = res.getBoolean(R.bool.settings_store_camera_frames_sdcard);
        qrLockAutofocus = res.getBoolean(R.bool.settings_qr_lock_autofocus);
        dynamicQR = res.getBoolean(R.bool.settings_dynamic_qr);
        dynamicLabelQRPrefix = res.getString(R.string.settings_dynamic_label_qr_prefix);
        libssavpDecodeQR = res.getBoolean(R.bool.settings_libssavp_decode_qr);
        // The timeouts are stored as long but read with Resources.getInteger, so each is limited
        // to the int range of its resource.
        productInformationTimeout = res.getInteger(R.integer.settings_product_information_timeout);
        barcodeScanningTimeout = res.getInteger(R.integer.settings_barcode_scanning_timeout);
        qrDetectionTimeout = res.getInteger(R.integer.settings_qr_detection_timeout);
        stampProcessingTimeout = res.getInteger(R.integer.settings_stamp_processing_timeout);
        historySize = res.getInteger(R.integer.settings_history_size);
        // An integer resource widened to float, so the limit can only be a whole number, for
        // example 3 becomes 3.0f.
        qrMaxAcceptedBlurrinessForNS = res.getInteger(R.integer.settings_qr_max_accepted_blurriness_for_ns);

        // Clearing first keeps a repeated init from appending a second copy of every stamp.
        stampDescriptors.clear();
        // The order of the string array decides both the default descriptor and which descriptor
        // wins in getStampDescriptorFromQR.
        for (String stampId : res.getStringArray(R.array.settings_registered_stamps)) {
            stampDescriptors.add(StampDescriptor.makeStampDescriptor(res, stampId, context.getPackageName()));
        }
        // The array must list at least one stamp id. With an empty array, get(0) throws
        // IndexOutOfBoundsException after all other settings have already been assigned.
        defaultStampDescriptor = stampDescriptors.get(0);
    }

    /**
     * Like the other getters here, returns the value read by the last init, or null before the
     * first one.
     */
    public static String getServerURL() {
        return serverURL;
    }

    public static boolean isFakeServer() {
        return fakeServer;
    }

    public static boolean isSimulateSlowServer() {
        return simulateSlowServer;
    }

    public static boolean isDisablePushNotification() {
        return disablePushNotification;
    }

    public static String getStaticRegistrationID() {
        return staticRegistrationID;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isNsDebugMode() {
        return nsDebugMode;
    }

    public static boolean isCameraDebugMode() {
        return cameraDebugMode;
    }

    public static boolean isStoreCameraFramesSDCard() {
        return storeCameraFramesSDCard;
    }

    public static boolean isQRLockAutofocus() {
        return qrLockAutofocus;
    }

    public static boolean isDynamicQR() {
        return dynamicQR;
    }

    public static String getDynamicLabelQRPrefix() {
        return dynamicLabelQRPrefix;
    }

    public static boolean isLibssavpDecodeQR() {
        return libssavpDecodeQR;
    }

    public static long getProductInformationTimeout() {
        return productInformationTimeout;
    }

    public static long getBarcodeScanningTimeout() {
        return barcodeScanningTimeout;
    }

    public static long getQRDetectionTimeout() {
        return qrDetectionTimeout;
    }

    public static long getStampProcessingTimeout() {
        return stampProcessingTimeout;
    }

    public static int getHistorySize() {
        return historySize;
    }

    public static float getQRMaxAcceptedBlurrinessForNS() {
        return qrMaxAcceptedBlurrinessForNS;
    }

    public static StampDescriptor getDefaultStampDescriptor() {
        return defaultStampDescriptor;
    }

    /**
     * The registered stamp whose label QR code starts with the code read, or null for a QR of no
     * registered stamp. A dynamic QR prefix finds the dynamic stamp the same way.
     */
    public static StampDescriptor getStampDescriptorFromQR(String qr) {
        // Descriptors are tried in registration order and the first prefix match is returned. If
        // one label code is a prefix of another, for example "ABC" and "ABCD", then "ABCD1"
        // resolves to whichever was registered first.
        for (StampDescriptor descriptor : stampDescriptors) {
            if (qr.startsWith(descriptor.getStaticLabelQRCode())) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect later QR lookups until
     * the next init clears it.
     */
    public static Collection<StampDescriptor> getRegisteredStampDescriptors() {
        return stampDescriptors;
    }
}
