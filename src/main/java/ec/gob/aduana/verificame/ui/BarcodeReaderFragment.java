/*
 * Scans a barcode with the camera and falls back to a manual-entry dialog. onCreate builds the
 * detector pipeline and the retry dialog, and onResume starts the camera plus a countdown timer
 * that onPause stops again. A detection cancels the timer and calls sendResult. If the timer runs
 * out first, the preview stops and the dialog offers Retry, Cancel, or typing a barcode. Every
 * outcome goes through sendResult, which posts a Status ordinal and the text to the handler set by
 * withBarcodeReaderHandler, so that handler must be set first. getInstance hands out a static
 * instance of the ZXing subclass, whose overrides replace the camera parts.
 */
package ec.gob.aduana.verificame.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.samples.vision.barcodereader.ui.camera.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.barcodereader.ui.camera.CameraSourcePreview;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import ec.gob.aduana.verificame.R;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class BarcodeReaderFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = BarcodeReaderFragment.class.getSimpleName();

    /**
     * The ordinals are the message codes read by the host activity through values()[msg.what], so
     * the order of these constants is part of that protocol.
     */
    public enum Status {
        SCAN_CANCELLED, BARCODE_DETECTED
    }

    /**
     * Built once when the class loads and returned by every getInstance call; being the ZXing
     * subclass, its overridden methods are the ones that run.
     */
    private static final BarcodeReaderFragment instance = new BarcodeReaderFragmentZXing();

    //==============================================================================================
    // Members

    protected CameraSource cameraSource;
    protected CameraSourcePreview cameraPreview;

    protected TextView flashTextView = null;
    protected ImageView flashBtnImageView = null;
    /**
     * Survives pause and resume, because onResume reapplies it to the camera and the views.
     */
    protected AtomicBoolean flashStatus = new AtomicBoolean(false);

    protected BarcodeDetector barcodeDetector;

    /**
     * Receives every result posted by sendResult; it stays null until withBarcodeReaderHandler is
     * called.
     */
    protected Handler barcodeReaderHandler;
    protected AlertDialog barcodeDialog = null;
    protected EditText barcodeDialogEditText = null;

    /**
     * Null whenever no timeout is pending, which stopCountDownTimer relies on.
     */
    protected CountDownTimer countDownTimer;

    //==============================================================================================
    // Getters

    protected static BarcodeReaderFragment getInstance() {
        return instance;
    }

    /**
     * Returns this so the call can be chained onto getInstance, as the host activity does.
     */
    public BarcodeReaderFragment withBarcodeReaderHandler(final Handler handler) {
        this.barcodeReaderHandler = handler;
        return this;
    }

    //==============================================================================================
    // Methods

    // Fragment lifecycle
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both steps need the attached activity, and the dialog must exist before
        // displayBarcodeDialog or sendResult run.
        createCameraSource();
        createBarcodeRetryDialog();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only releasing happens here; stopping the preview is done earlier in onPause.
        releaseCameraPreview();
    }

    private void createBarcodeRetryDialog(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated without a parent because the dialog supplies the container through setView.
        final View v = getActivity().getLayoutInflater().
                inflate(R.layout.dialog_barcode_input, null);

        barcodeDialog = builder
                .setTitle(getResources().getText(R.string.barcode_popup_title))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(v)
                .setPositiveButton(
                    getResources().getText(R.string.barcode_popup_retry_button),
                    (dialog, id) -> {
                        // Retry restarts the camera and a fresh timeout before dismissing, so the
                        // full timeout applies again.
                        startCameraSource();
                        startCountDownTimer();
                        if (barcodeDialog != null)
                            barcodeDialog.dismiss();
                    }
                )
                .setNegativeButton(
                    getResources().getText(R.string.barcode_popup_cancel_button),
                    (dialog, id) -> sendResult(null))
                .create();

        barcodeDialogEditText = v.findViewById(R.id.edit_text);
        barcodeDialogEditText.setOnEditorActionListener(
                (view, actionId, event) -> {

                    // Only the Done action submits; text that fails
                    // CommonUtils.validateEnteredBarcode reveals info_text and keeps the dialog
                    // open, and returning false leaves the event unconsumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        final String inputText = view.getText().toString();
                        if (CommonUtils.validateEnteredBarcode(inputText)) {
                            sendResult(inputText);
                        } else {
                            barcodeDialog.findViewById(R.id.info_text).setVisibility(View.VISIBLE);
                        }
                    }
                    return false;
        });
    }


    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The flash views and the preview are kept in fields for setFlashStatus and
        // startCameraSource, which onResume calls after this.
        final View v = inflater.inflate(R.layout.fragment_barcode_reader, container, false);

        final LinearLayout flashLayout = v.findViewById(R.id.barcode_flash_btn_layout);
        flashLayout.setOnClickListener(this);

        flashTextView = v.findViewById(R.id.barcode_flash_status);
        flashBtnImageView = v.findViewById(R.id.barcode_flash_btn);

        cameraPreview = v.findViewById(R.id.preview);

        return v;
    }


    protected void createCameraSource() {

        final Context context = getActivity().getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results and track the barcodes.  The factory is
        // used by the multi-processor to create a separate tracker instance for each barcode.
        barcodeDetector = new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.CODE_128 |
                        Barcode.CODE_39 |
                        Barcode.CODE_93 |
                        Barcode.CODABAR |
                        Barcode.EAN_13 |
                        Barcode.EAN_8 |
                        Barcode.ITF |
                        Barcode.UPC_A |
                        Barcode.UPC_E)
                .build();

        // The multi-processor asks the factory for a tracker per detected barcode, and those
        // trackers send the result.
        final MultiProcessor.Factory<Barcode> factory = createBarcodeTrackerFactory();
        final MultiProcessor<Barcode> multiProcessor =
                new MultiProcessor.Builder<>(factory).build();
        barcodeDetector.setProcessor(multiProcessor);


        // Creates the camera.
        final CameraSource.Builder builder =
                new CameraSource.Builder(context, barcodeDetector)
                        .setFacing(CameraSource.CAMERA_FACING_BACK)
                        .setRequestedFps(15.0f);


        // Continuous-picture focus is used from API 14 on, plain auto focus below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            builder.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        // Built here but started only in startCameraSource, from onResume or Retry.
        cameraSource = builder.build();
    }

    private MultiProcessor.Factory<Barcode> createBarcodeTrackerFactory() {
        // Each tracker update cancels the timeout before sending displayValue, so expiry cannot
        // open the dialog after a hit.
        return barcode -> new Tracker<Barcode>() {
            @Override
            public void onUpdate(final Detector.Detections<Barcode> detections,
                                 final Barcode barcode) {

                stopCountDownTimer();
                sendResult(barcode.displayValue);
            }
        };
    }

    protected void startCameraSource() throws SecurityException {

        // After a failed start the source is released and set to null, so later calls do nothing.
        if (cameraSource != null) {
            try {
                // If the detector is missing or not operational, the manual-entry dialog is shown
                // instead of the preview.
                if (barcodeDetector != null && barcodeDetector.isOperational()) {
                    cameraPreview.start(cameraSource);
                } else {
                    Log.e(TAG, "\nBarcode detector is not operational\n");
                    displayBarcodeDialog();
                }

            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flash is reapplied after the camera starts, because the torch is set on the running
        // source.
        startCameraSource();
        startCountDownTimer();
        setFlashStatus(flashStatus.get());
    }

    protected void startCountDownTimer(){

        // Runs for the configured timeout with ticks at a tenth of it; onTick is empty, so only
        // onFinish matters. Example: a 30000 ms timeout ticks every 3000 ms and finishes after 30
        // s.
        countDownTimer = new CountDownTimer(
                Settings.getBarcodeScanningTimeout(),
                Settings.getBarcodeScanningTimeout() / 10
        ) {
            public void onFinish() {
                // The timer is not restarted here; only Retry starts a new one.
                stopCameraPreview();
                displayBarcodeDialog();
            }

            public void onTick(long millisUntilFinished) {
            }

        }.start();
    }

    protected void stopCountDownTimer(){

        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Clearing the field makes repeated calls harmless, as when both a detection and
            // onPause stop the timer.
            countDownTimer = null;
        }
    }

    /**
     * Stops the camera and the timeout; onResume starts both again.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopCameraPreview();
        stopCountDownTimer();
    }

    protected void stopCameraPreview() {
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
    }

    protected void releaseCameraPreview() {
        if (cameraPreview != null) {
            cameraPreview.release();
        }
    }



    //==============================================================================================
    // View.OnClickListener


    @Override
    public void onClick(final View v) {
        LogUtils.d(TAG, "toggle flash");
        final int id = v.getId();
        if (id == R.id.barcode_flash_btn_layout) {
            final boolean isOn = flashStatus.get();
            // Flips the value read just before, e.g. false becomes true; if another thread changed
            // it in between, no flip happens and the current value is applied.
            flashStatus.compareAndSet(isOn, !isOn);
            setFlashStatus(flashStatus.get());
        }
    }

    //==============================================================================================
    // Custom Methods

    public void setFlashStatus(final boolean isFlashOn) {
        // Uses the views from onCreateView, so it must not run before them.
        final String status = (isFlashOn)
                ? getString(R.string.overlay_fragment_flash_on)
                : getString(R.string.overlay_fragment_flash_off);
        switchCameraFlash(isFlashOn);
        flashTextView.setText(status);
        // The icon's enabled state mirrors the flash, disabled when it is off.
        flashBtnImageView.setEnabled(isFlashOn);
    }

    protected void switchCameraFlash(final boolean flash) {
        if (cameraSource != null) {
            if (flash) {
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }
    }

    protected void displayBarcodeDialog() {

        // Text typed last time is cleared each time the dialog is shown.
        barcodeDialogEditText.setText("");
        barcodeDialog.show();
    }

    protected void sendResult(final String barcode){
        // Hidden, not dismissed, so the same dialog can be shown again later.
        barcodeDialog.hide();

        final Status status = (barcode != null && !barcode.isEmpty())
                ? Status.BARCODE_DETECTED
                : Status.SCAN_CANCELLED;
        // Example: "123" is posted with what 1 (BARCODE_DETECTED) and obj "123"; null is posted
        // with what 0.
        barcodeReaderHandler.sendMessage(Message.obtain(barcodeReaderHandler, status.ordinal(), barcode));
    }
}
