package com.belnovik.ssavp.sclib.ui.camera.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.belnovik.LabelTracker;
import com.belnovik.TrackingResults;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.resources.Stamps.StampDescriptor;
import com.belnovik.ssavp.sclib.scansession.ScanSessionStats;
import com.belnovik.ssavp.sclib.scansession.StepOneStatus;
import com.belnovik.ssavp.sclib.scansession.StopWatch;
import com.belnovik.ssavp.sclib.statistics.StatsManager;
import com.belnovik.ssavp.sclib.ui.utils.FilesHelper;
import com.belnovik.ssavp.sclib.utils.CommonUtils;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Processes camera frames with SSAVP algorithms
 */
public class FrameProcessor {

    private final static String TAG = FrameProcessor.class.getSimpleName();

    /**
     * Used for OCR only when no non-blank QR is available to locate the HRC.
     */
    private Rect hrcVisorArea; //Rectangle to pick HRC even if QR is not detected

    private LabelAuthProgress labelAuthProgress = new LabelAuthProgress();
    private ProcessorRunner.ProcessorProgressStatus maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.QR_DETECTION;

    //last processing results
    private TrackingResults trackingResults; //results of the last tracking run
    private LabelTracker ssavpLib; //SSAVP library

    //Processor delegates
    private final NSQRProcessorDelegate nsProcessorDelegate;
    private final QRProcessorDelegate qrProcessorDelegate;
    private final HRCProcessorDelegate hrcProcessorDelegate;

    private Context activityContext;
    private StatsManager mStatsManager;

    private final StopWatch qrDetectionStopWatch = new StopWatch();


    /**
     * The delegates must exist before reset() is called, because reset() calls reset on each of
     * them. The make* factories are overridable and run during construction, before any subclass
     * fields are initialised.
     */
    public FrameProcessor(Context context, Rect hrcVisorArea) {
        this.activityContext = context;
        this.mStatsManager = StatsManager.getInstance();
        this.hrcProcessorDelegate = makeHRCProcessorDelegate();
        this.qrProcessorDelegate = makeQRProcessorDelegate();
        this.nsProcessorDelegate = makeNSProcessorDelegate();
        this.hrcVisorArea = hrcVisorArea;
        reset();
    }

    protected HRCProcessorDelegate makeHRCProcessorDelegate() {
        return new HRCProcessorDelegate();
    }

    protected QRProcessorDelegate makeQRProcessorDelegate() {
        return new QRProcessorDelegate();
    }

    protected NSQRProcessorDelegate makeNSProcessorDelegate() {
        return new NSQRProcessorDelegate();
    }

    /**
     * Reset flags and reinitialize wrapper classes
     */
    public synchronized void reset() {
        hrcProcessorDelegate.reset();
        qrProcessorDelegate.reset();
        nsProcessorDelegate.reset();

        maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.QR_DETECTION;
        trackingResults = new TrackingResults();

        labelAuthProgress.reset();
        qrDetectionStopWatch.reset();
    }

    /**
     * Releases the HRC processor resources
     */
    public void release() {
        hrcProcessorDelegate.release();
    }

    /**
     * Process frame
     *
     * @param rgbFrame                    rgb frame
     * @param nv21Frame                   NV21 frame
     * @param hrcScanningModeCurrentState whether only the HRC should be scanned
     * @return ProgressStatus
     */
    public ProcessorRunner.ProcessorProgressStatus processFrame(final Mat rgbFrame, final Mat nv21Frame, boolean hrcScanningModeCurrentState) {
        final long frameTs = getCurrentTimeMillis();

        /**
         * #1 We 1st call qr detection, then scanning of other elements
         * #2 If qr detection fails we restart scanning new qr
         *
         */

        if (hrcScanningModeCurrentState) {
            return processFrameForHRC(rgbFrame, nv21Frame);
        }

        return processFrame(rgbFrame, nv21Frame);
    }

    public ProcessorRunner.ProcessorProgressStatus processFrameForHRC(final Mat rgbFrame, final Mat nv21Frame) {
        long processFrameCallStartTime = System.nanoTime();

        if (processFrameForOCR(rgbFrame)) {
            //When HRC is detected and OCR finishes the process
            maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.STAMP_PROCESSED.returnMostAdvancedStatus(maxAchievedStatus);
        } else {
            //change progress by 1 status
            maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.STAMP_PROCESSING.returnMostAdvancedStatus(maxAchievedStatus);
        }
        // Integer division truncates nanoseconds to whole milliseconds. For example, 12,345,678 ns
        // is logged as 12 ms.
        LogUtils.i(TAG, "processFrame() call took: " + (System.nanoTime() - processFrameCallStartTime) / 1000000 + " ms");
        return maxAchievedStatus;
    }


    public ProcessorRunner.ProcessorProgressStatus processFrame(final Mat rgbFrame, final Mat nv21Frame) {
        long processFrameCallStartTime = System.nanoTime();

        if (processFrameForQR(rgbFrame)) {
            // With dynamic QR, a successful QR pass is treated as the processed stamp, and OCR and
            // NSQR are not run.
            if (Settings.isDynamicQR()) {
                //If we find HRC on a QR Code and is successful(done in processFrameForQR), we skip both OCR and NSQR Processing
                //If we don't find we will start the QR Detection again
                maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.STAMP_PROCESSED.returnMostAdvancedStatus(maxAchievedStatus);
            } else {
                boolean isimageProcessorForHRCSuccess = processFrameForOCR(rgbFrame);
                // NSQR decoding runs on every frame that has a QR, whatever the OCR outcome. Its
                // boolean result is not used; the outcome reaches callers only through
                // labelAuthProgress.
                processFrameForNSQR(rgbFrame, nv21Frame);
                if (isimageProcessorForHRCSuccess) {
                    //if "processFrameForOCR" process finishes successfully
                    maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.STAMP_PROCESSED.returnMostAdvancedStatus(maxAchievedStatus);
                } else {
                    //keep trying to process frames for OCR
                    maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.STAMP_PROCESSING.returnMostAdvancedStatus(maxAchievedStatus);
                }

            }
        } else {
            //restart process
            maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.QR_DETECTION.returnMostAdvancedStatus(maxAchievedStatus);
        }
        LogUtils.i(TAG, "processFrame() call took: " + (System.nanoTime() - processFrameCallStartTime) / 1000000 + " ms");
        LogUtils.v(TAG, "processFrame(), maxAchievedStatus = " + maxAchievedStatus);
        return maxAchievedStatus;
    }

    private boolean processFrameForQR(final Mat rgbFrame) {
        LogUtils.d(TAG, "rgbFrame: w=" + rgbFrame.width() + ", h=" + rgbFrame.height());
        qrDetectionStopWatch.start();
        // The tracker is built from the default descriptor only when none exists yet. Once
        // processFrameForOCR has rebuilt it from a QR's descriptor, later QR detections reuse that
        // QR-specific tracker, and reset() does not clear it.
        initSsavpLib(Settings.getDefaultStampDescriptor());
        boolean processedQR = qrProcessorDelegate.processQR(activityContext, ssavpLib, trackingResults, rgbFrame, labelAuthProgress);

        //Update QR
        String qr = trackingResults.getQrCode();
        if (qr != null) {
            // If we have a QR Code
            if (!qr.equals(labelAuthProgress.getQrCode())) {
                //First We are finding a QR
                //If it's different than the one before we need to clean up the old results
                //Update the aspects where the QR code has been set
                cleanQRProgress(labelAuthProgress);
                //Update the aspects of the HRC
                cleanStampValidationProgress(labelAuthProgress);
            }
            // A blank QR is never flagged as wrong. Only a non-blank code rejected by isQRWrong
            // sets the flag.
            if (!qr.trim().isEmpty() && qrProcessorDelegate.isQRWrong(qr)) {
                //Qr non empty and an invalid one was detect
                labelAuthProgress.setWrongQr(true);
            } else {
                //Either Qr is empty or is valid
                labelAuthProgress.setWrongQr(false);
                //We have a valid QR Code
                if (Settings.isDynamicQR()) {
                    //In case of Dynamic QR Code, qr is different for every stamp, we can't rely on that
                    //BUT the qr contains information about the HRC Code which is static
                    //Retrieve the HRC Code and set it as stampHRC in labelAuthProgress
                    //Because further processing will take it from labelAuthProgress
                    labelAuthProgress.setStampHRC(qrProcessorDelegate.getProductCodeForDynamicQR(qr));
                    // OCR is skipped for dynamic QR, so ocrFailed is cleared here. Otherwise
                    // saveStatistics would not report OCR_SUCCESS for a stamp identified from the
                    // QR alone.
                    labelAuthProgress.setOcrFailed(false);
                    // The QR area is not stored in dynamic mode.
                    labelAuthProgress.setQrCode(qr);
                } else {
                    labelAuthProgress.setQrCode(trackingResults.getQrCode());
                    labelAuthProgress.setQrArea(trackingResults.getQrLocation());
                }
            }
        }

        // The watch is started on every call but stopped only when detection succeeds, and its
        // time is what saveStatistics reports as the QR locate duration.
        if (processedQR) {
            qrDetectionStopWatch.stop();
        }

        return processedQR;
    }

    /**
     * We reset any aspect of the Qr Code in labelAuthProgress
     */
    private void cleanQRProgress(LabelAuthProgress labelAuthProgress) {
        labelAuthProgress.setQrCode(null);
        labelAuthProgress.setQrArea(null);
        labelAuthProgress.setWrongQr(false);
        // Assigned directly rather than through returnMostAdvancedStatus, so a new QR can move
        // progress back to QR_DETECTION; every other update in this class combines the new status
        // with the previous one.
        maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.QR_DETECTION;
    }

    private boolean processFrameForOCR(final Mat rgbFrame) {
        String stampHrcCode;
        //if trackingResults return a QR, get the HRC Location based on the QR Location
        //otherwise use possible HRC Location indicated by user
        if (trackingResults.getQrCode() != null && !trackingResults.getQrCode().trim().isEmpty()) {
            // Rebuilt on every OCR pass that has a QR, so tracking uses the stamp geometry of the
            // QR just read rather than the default descriptor.
            resetSsavpLib(Settings.getStampDescriptorFromQR(trackingResults.getQrCode()));
            stampHrcCode = hrcProcessorDelegate.processHrc(activityContext, rgbFrame, trackingResults);
        } else {
            stampHrcCode = hrcProcessorDelegate.processHrc(activityContext, rgbFrame, hrcVisorArea);
        }

        boolean processedOCR = stampHrcCode != null;
        // Written even when OCR fails, so the area follows the latest tracking result and may be
        // null.
        labelAuthProgress.setHrcArea(trackingResults.getHrcLocation());
        labelAuthProgress.setOcrFailed(!processedOCR);
        if (processedOCR) {
            // If we have a Stamp HRC
            if (!stampHrcCode.equals(labelAuthProgress.getStampHRC())) {
                //and it's different than the one before,
                //we need to cleanup stamp validation data
                cleanStampValidationProgress(labelAuthProgress);
            }
            //Always update labelAuthProgress's bitmap to the latest one
            labelAuthProgress.setFrameBitmap(CommonUtils.getMatAsBitmap(rgbFrame));
            labelAuthProgress.setStampHRC(stampHrcCode);
        }

        return processedOCR;
    }

    /**
     * Reset the stamp data that was set in labelAuthProgress
     */
    private void cleanStampValidationProgress(LabelAuthProgress labelAuthProgress) {
        maxAchievedStatus = ProcessorRunner.ProcessorProgressStatus.QR_DETECTION;
        labelAuthProgress.setHrcArea(null);
        labelAuthProgress.setFrameBitmap(null);
        // Cleared to an empty string rather than null. The comparison in processFrameForOCR still
        // treats any real code as a change.
        labelAuthProgress.setStampHRC("");
        labelAuthProgress.setOcrFailed(false);
        labelAuthProgress.setNsData(null);
        labelAuthProgress.setQrEcl(null);
        // -1 marks "no NSQR size yet" until a decode result supplies one.
        labelAuthProgress.setQrSize(-1);
        labelAuthProgress.setIsNsSuccessful(false);
        labelAuthProgress.setNsQuality(null);
        nsProcessorDelegate.reset();
    }

    private boolean processFrameForNSQR(final Mat rgbFrame, final Mat nv21Frame) {
        nsProcessorDelegate.decodeNsQr(nv21Frame, rgbFrame, Settings.getStampDescriptorFromQR(trackingResults.getQrCode()));

        NSQRDecodingResults nsqrResults = nsProcessorDelegate.getBestNSQRResult();

        if (nsqrResults != null) {
            // NO_WRAP keeps the encoded NS data on one line with no line breaks.
            labelAuthProgress.setNsData(Base64.encodeToString(nsqrResults.getNsData(), Base64.NO_WRAP));
            labelAuthProgress.setQrEcl(nsqrResults.getErrorCorrectionLevelName());
            labelAuthProgress.setQrSize(nsqrResults.getQrSize());
            labelAuthProgress.setNsQuality(nsqrResults.getNSQuality());
            labelAuthProgress.setIsNsSuccessful(nsqrResults.isOkForAuthentication());

            LogUtils.d(TAG, "NSQR Detection OK for authentication: " + nsqrResults.isOkForAuthentication());
            LogUtils.d(TAG, "NSQR failure causes: " + nsqrResults.getFailureCauses());
            return nsqrResults.isOkForAuthentication();
        }
        return false;
    }

    private void resetSsavpLib(StampDescriptor stampDescriptor) {
        ssavpLib = null;
        initSsavpLib(stampDescriptor);
    }

    private void initSsavpLib(StampDescriptor stampDescriptor) {
        if (ssavpLib == null) {
            ssavpLib = new LabelTracker();
            ssavpLib.init(stampDescriptor.getQRPoints(), stampDescriptor.getOviRect(), stampDescriptor.getHRCRect(), stampDescriptor.getWhiteRefRect(),
                    stampDescriptor.getOviShape(), stampDescriptor.getScalingFactor(), stampDescriptor.getFocal());
        }
    }

    public Bitmap getTessInputBitmap() {
        return hrcProcessorDelegate.getTessInputBitmap();
    }

    public void saveStatistics() {
        Log.i(TAG, "saving stats STEP 1");
        ScanSessionStats scanSessionStats = mStatsManager.getScanSessionStats();

        // Step 1 status: OCR not failed gives OCR_SUCCESS; failed with a wrong QR gives NO_QR;
        // failed otherwise gives OCR_TIMEOUT.
        if (!labelAuthProgress.isOcrFailed()) {
            scanSessionStats.putStats("step1.status", StepOneStatus.OCR_SUCCESS.getName());
        } else {
            if (!labelAuthProgress.isWrongQr()) {
                scanSessionStats.putStats("step1.status", StepOneStatus.OCR_TIMEOUT.getName());
            } else {
                scanSessionStats.putStats("step1.status", StepOneStatus.NO_QR.getName());
            }
        }

        // The total is the sum of the three component durations reported below. For example, 120
        // QR + 300 NSQR + 80 OCR gives 500.
        scanSessionStats.putStats("step1.duration", String.valueOf(qrDetectionStopWatch.time() + nsProcessorDelegate.getNSQRDurationInMS() + hrcProcessorDelegate.getOcrDurationInMs()));
        scanSessionStats.putStats("step1.qrLocate.stats.duration", String.valueOf(qrDetectionStopWatch.time()));
        scanSessionStats.putStats("step1.nsqr.stats.duration", String.valueOf(nsProcessorDelegate.getNSQRDurationInMS()));
        scanSessionStats.putStats("step1.ocr.stats.duration", String.valueOf(hrcProcessorDelegate.getOcrDurationInMs()));
        scanSessionStats.putStats("step1.ocr.stats.iterations", String.valueOf(hrcProcessorDelegate.getNumberOfTesseractIterations()));
        scanSessionStats.putStats("step1.ocr.stats.stringsRecognizedCount", String.valueOf(hrcProcessorDelegate.getNumberOfHRCCandidates()));
        scanSessionStats.putStats("step1.ocr.stats.cameraFramesCount", String.valueOf(hrcProcessorDelegate.getNumberOfOCRFrames()));

        LogUtils.d(TAG, "scan session dump:\n" + scanSessionStats);
    }

    public LabelAuthProgress getLabelAuthProgress() {
        return labelAuthProgress;
    }

    private long getCurrentTimeMillis() {
        // nanoTime is monotonic and not wall-clock time, so this value only serves to measure
        // intervals.
        return (System.nanoTime() / 1000000);
    }

    /**
     * Save frame to sdcard
     */
    protected static void saveFrameToSdCard(Mat frame, String filename) {
        // The bitmap is sized to the Mat because matToBitmap requires matching dimensions.
        final Bitmap resultBitmap = Bitmap.createBitmap(frame.width(),
                frame.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(frame, resultBitmap);

        saveBitmapToSdCard(resultBitmap, filename);
    }

    protected static void saveBitmapToSdCard(Bitmap bitmap, String filename) {
        if (Settings.isStoreCameraFramesSDCard()) {
            final String HRC_FRAMES_STORAGE_PATH = "/ssavp_frames";

            String path = Environment.getExternalStorageDirectory().toString();
            // The filename is appended directly to the folder, so it must start with a separator.
            // For example, "/f1.png" gives <external storage>/ssavp_frames/f1.png.
            String filePath = path + HRC_FRAMES_STORAGE_PATH + filename;
            File outputTempImageFile = FilesHelper.openDestinationFile(filePath);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(outputTempImageFile);
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } catch (Exception e) {
                // A failure is only logged, and a partly written file may remain.
                LogUtils.e(TAG, "saveBitmapToSdCard() failed");
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    //nothing
                }
            }
        }
    }
}
