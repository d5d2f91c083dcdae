/*
 * Runs the label scanning screen by hosting either a camera fragment with an overlay, or a manual
 * HRC entry fragment, inside this fragment's layout, and by turning decoder callbacks into a
 * product-information request. The CameraDelegate routes progress into libssavpUpdate and
 * stateResultsUpdate, which store the latest LabelAuthProgress and StateResults and then ask for
 * label confirmation, open an HRC entry dialog, or call sendRequest. sendRequest binds a new
 * ProductInformationBindService, whose callbacks onUpdateProductData and then onUpdateProductImage
 * fill remoteProductInformation and open a result activity or an error dialog. resetAllSteps and
 * showFirstStep clear the shared progress fields and child fragments so a new scan starts in a
 * chosen ScanningMode. A progress dialog with a timeout handler covers the request, and the
 * isDialogShowing flag keeps showFirstStep from restarting the camera while that dialog or its
 * outcome is pending.
 */
package ec.gob.aduana.verificame.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.github.fafaldo.fabtoolbar.widget.FABToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.data.AbstractHistoryItem;
import com.belnovik.ssavp.sclib.data.HistoryManager;
import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.data.NSQRData;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.Error;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.RawData;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.resources.Stamps.StampDescriptor;
import com.belnovik.ssavp.sclib.scansession.ScanSessionStats;
import com.belnovik.ssavp.sclib.scansession.StopWatch;
import com.belnovik.ssavp.sclib.statistics.StatsManager;
import com.belnovik.ssavp.sclib.ui.camera.CameraDelegate;
import com.belnovik.ssavp.sclib.ui.camera.FlashDelegate;
import com.belnovik.ssavp.sclib.ui.camera.processor.LabelAuthProgress;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.HRCValidatorFactory;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.IHRCValidator;
import com.belnovik.ssavp.sclib.ui.utils.StateResults;
import com.belnovik.ssavp.sclib.utils.CommonUtils;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.SmartCheckApplication;
import ec.gob.aduana.verificame.datatypes.ProductInformation;
import ec.gob.aduana.verificame.service.ProductInformationBindService;
import ec.gob.aduana.verificame.ui.utils.HRCInputValidator;

import java.io.IOException;
import java.io.Serializable;

/**
 * Implements TextWatcher to check the HRC typed into the retry dialog, and the bind-service
 * Listener to receive the product and image responses that sendRequest triggers.
 */
public class ScanningFragment extends Fragment implements TextWatcher, ProductInformationBindService.Listener {

    /**
     * Intent extra keys under which the result activities receive debug data, the server's product
     * information and the locally built product information.
     */
    public static final String AUTH_DEBUG_DATA = "AUTH_DEBUG_DATA";
    public static final String REMOTE_PRODUCT_INFORMATION = "REMOTE_PRODUCT_INFORMATION";
    public static final String LOCAL_PRODUCT_INFORMATION = "LOCAL_PRODUCT_INFORMATION";
    /**
     * Milliseconds between the first update with angle progress of 1 or more and the delayed
     * request or retry popup.
     */
    private static final long ANIMATION_DELAY = 1000;
    /**
     * Stored as RemoteCallStatus when the product response leads on to the image request.
     */
    private static final String STATUS_DONE = "0";
    /**
     * Durations, in milliseconds, passed to the overlay's feedback hints.
     */
    private static final int HINT_LONG_DURATION = 3000;
    private static final int HINT_SHORT_DURATION = 1000;
    /**
     * Request code for the label confirmation activity; onActivityResult matches on it.
     */
    private static final int REQUEST_AUTHENTICITY_CODE = 301;
    /**
     * The two luminosity thresholds form a band: below 20 the low-light hint is shown, at 35 or
     * above it is cancelled, and a value from 20 to 34 leaves the current hint as it is.
     */
    private static final int LOW_LIGHT_LOWER_THRESHOLD = 20;
    private static final int LOW_LIGHT_HIGHER_THRESHOLD = 35;
    private static final String TAG = ScanningFragment.class.getSimpleName();

    /**
     * QR_MODE and HRC_MODE both use the camera, and HRC_MODE also switches the camera fragment
     * into HRC decoding. TEXT_INPUT replaces the camera with the manual entry fragment.
     */
    public enum ScanningMode {QR_MODE, HRC_MODE, TEXT_INPUT}

    /**
     * Null until the first state update of a scan; libssavpUpdate picks its branch according to
     * whether this has been set.
     */
    private StateResults mStateResults;
    /**
     * True while a progress dialog is up or a request is pending after label confirmation;
     * showFirstStep does not open the camera while it is set.
     */
    private boolean isDialogShowing = false;
    /**
     * Set by showFirstStep and resetForOcrStepOnly; stateResultsUpdate sets it to null after the
     * first update in QR_MODE.
     */
    private ScanningMode currentStatus = null;
    private CameraOverlayFragment mOverlayFragment;
    /**
     * Non-null once the delayed request task has been scheduled for this scan, which stops it from
     * being scheduled again.
     */
    private Handler animHandler = null;
    /**
     * The manual HRC dialog; non-null only while it is shown, which is how displayHrcInputDialog
     * and onTextChanged know it exists.
     */
    private AlertDialog mHrcDialog = null;

    /**
     * Called by the host when this page becomes active; it restarts frame processing only if a
     * camera fragment is attached.
     */
    public void onFragmentSelected() {
        if (mCameraFragment != null) {
            mCameraFragment.initFrameProcessor();
        }
    }

    /**
     * Called by the host when this page is left; it stops frame processing and turns off the flash
     * and the keyboard so none of them stay active on another page.
     */
    public void onFragmentUnselected() {
        if (mCameraFragment != null) {
            mCameraFragment.stopFrameProcessor();
        }

        turnFlashOff();
        hideKeyboard();
    }

    /**
     * Needs an attached activity and a created view, since the keyboard is closed through the
     * view's window token.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private CameraFragment mCameraFragment;
    private ManualHRCInputFragment manualHRCInput;
    private CameraNotAllowedFragment cameraNotAllowedFragment;
    private StatsManager statsManager = null;
    private ProductInformationBindService mBindService = null;
    private ProductInformation remoteProductInformation = null;
    /**
     * mLibssavpProgress is the newest decoder progress and carries the HRC that sendRequest sends.
     * mConsolidatedProgress is a copy kept by resetForOcrStepOnly so the earlier QR data survives
     * a retry of the OCR step.
     */
    private LabelAuthProgress mLibssavpProgress, mConsolidatedProgress;
    /**
     * Built by sendRequest and handed to the result activities, the history and the error dialog.
     */
    private LocalProductInfo localProductInfo = null;
    /**
     * Holds either the progress dialog or the error dialog, whichever was created last;
     * dismissDialogs dismisses it.
     */
    private Dialog mDialog = null;
    /**
     * Carries the product request timeout task; cancelHandler drops it once a response or error is
     * handled.
     */
    private Handler mHandler = null;
    /**
     * Measure the product and image request times, which are stored in the scan session stats as
     * strings.
     */
    private StopWatch productRequestDuration = new StopWatch();
    private StopWatch imageRequestDuration = new StopWatch();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the audio interaction ready
        Activity activity = getActivity();
        // Lets the hardware volume keys change the music stream while this screen's activity is in
        // front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get the StatsManager to log
        statsManager = ((SmartCheckApplication) activity.getApplication()).getStatsManager();

        //Initialize FirebaseAnalytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreateView()");
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_scanning, null);
        configureFABListener(view);
        return view;
    }

    /**
     * The floating button pauses frame processing and fades the camera or manual view before it
     * opens the mode toolbar. Each of the three mode buttons restarts the scan in its mode through
     * resetAllSteps and then closes the toolbar.
     */
    private void configureFABListener(View view) {
        final FABToolbarLayout layout = (FABToolbarLayout) view.findViewById(R.id.fab_transformer);

        View fab = view.findViewById(R.id.fabtoolbar_fab);
        fab.setOnClickListener(view1 -> {
            if (mCameraFragment != null) {
                mCameraFragment.stopFrameProcessor();
                mCameraFragment.fadePreview();
            }
            if (manualHRCInput != null) {
                manualHRCInput.fadeView();
            }
            layout.show();
        });

        view.findViewById(R.id.scanning_mode_qr).setOnClickListener(view1 -> {
            resetAllSteps(ScanningMode.QR_MODE);
            layout.hide();
        });

        view.findViewById(R.id.scanning_mode_hrc).setOnClickListener(view1 -> {
            resetAllSteps(ScanningMode.HRC_MODE);
            layout.hide();
        });

        view.findViewById(R.id.scanning_mode_manual).setOnClickListener(view1 -> {
            resetAllSteps(ScanningMode.TEXT_INPUT);
            layout.hide();
        });
    }

    @Override
    public void onResume() {
        LogUtils.d(TAG, "onResume()");
        super.onResume();

        // Starts in QR_MODE on each resume, so a mode picked before the pause is not restored. The
        // camera stays off if a request dialog is still pending.
        showFirstStep(ScanningMode.QR_MODE);
    }

    @Override
    public void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();

        // Removing the camera fragment stops its processor and releases the camera while the
        // fragment is paused.
        removeCameraFragment();
        removeOverlayFragment();
        flashDelegate.setFlashStatusOff();
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        super.onDestroy();
        // The listener is removed before the service is torn down so no late response reaches a
        // destroyed fragment.
        if (mBindService != null) {
            mBindService.unregisterListener(this);
            mBindService.onDestroy();
        }
    }

    /**
     * Placed in the camera container under CameraFragment's tag, where the camera preview would
     * otherwise appear.
     */
    private void displayCameraNotAllowedFragment() {
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        cameraNotAllowedFragment = new CameraNotAllowedFragment();
        ft.add(R.id.layout_camera, cameraNotAllowedFragment, CameraFragment.TAG);
        ft.commit();
    }

    private void removeCameraNotAllowedFragment() {
        if (cameraNotAllowedFragment != null) {
            removeFragment(cameraNotAllowedFragment);
            cameraNotAllowedFragment = null;
        }
    }

    /**
     * If camera permission is granted, any earlier camera, overlay or not-allowed fragment is
     * removed and a new camera and overlay pair, configured from currentStatus, is added. Without
     * permission only the not-allowed fragment is shown.
     */
    private void displayCameraFragment() {
        final View v = getView();
        v.setBackgroundColor(getResources().getColor(R.color.transparent));
        boolean cameraNotAllowed = (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
        if (!cameraNotAllowed) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            removeCameraNotAllowedFragment();
            removeCameraFragment();
            removeOverlayFragment();
            // Captured now so that tapping "no QR" restarts in the mode this overlay was built
            // for, even if currentStatus changes later; stateResultsUpdate can set it to null.
            ScanningMode status = currentStatus;
            final FABToolbarLayout layout = (FABToolbarLayout) getView().findViewById(R.id.fab_transformer);
            boolean hrcDecodingState = ScanningMode.HRC_MODE.equals(currentStatus);
            mCameraFragment = new CameraFragment().setHRCDecodingMode(hrcDecodingState).setDelegate(cameraDelegate);
            mOverlayFragment = new CameraOverlayFragment().setScanningMode(currentStatus)
                    .setCameraFlashDelegate(flashDelegate)
                    .setOnNoQRTapListener(view -> {
                        if (layout != null) {
                            layout.hide();
                        }
                        resetAllSteps(status);
                    });
            ft.add(R.id.layout_camera, mCameraFragment, CameraFragment.TAG);
            ft.add(R.id.layout_overlay, mOverlayFragment, CameraOverlayFragment.TAG);
            ft.commit();
            Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
            // Frame processing is held back for the length of the fade-out animation. The null
            // check covers the camera fragment being removed before the delay ends.
            new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    if (null != mCameraFragment) {
                        mCameraFragment.setProcessorReady(true);
                    }
                }
            }.sendEmptyMessageDelayed(0, fadeOutAnim.getDuration());

        } else {
            displayCameraNotAllowedFragment();
        }
    }

    /**
     * Replaces the camera with the manual entry fragment. A valid typed HRC goes directly to
     * sendRequest, and wrong entries are ignored here.
     */
    private void displayManualHRCInputFragment() {
        removeCameraFragment();
        removeOverlayFragment();
        // init manual input fragment
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        manualHRCInput = new ManualHRCInputFragment().setHRCInputListener(new HRCInputValidator.HRCInputListener() {
            @Override
            public void onValidHRCEntered(String validHRC) {
                // Manual entry starts a fresh progress that holds only the HRC, with no QR data,
                // marked as not read by OCR so that it is sent as typed.
                mLibssavpProgress = new LabelAuthProgress();
                mLibssavpProgress.setStampHRC(validHRC);
                mLibssavpProgress.setOcrFailed(true);
                sendRequest();
            }

            @Override
            public void onWrongHRCEntered(String hrc) {
            }
        });

        ft.add(R.id.layout_overlay, manualHRCInput, ManualHRCInputFragment.TAG);
        ft.commit();
    }

    /**
     * Removes the manual entry fragment if one is attached and clears the field so a repeat call
     * does nothing.
     */
    private void removeManualHRCInputFragment() {
        if (manualHRCInput != null) {
            FragmentManager fragmentManager = getActivity().getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(manualHRCInput);
            ft.commit();
            manualHRCInput = null;
        }
    }

    /**
     * Logs an analytics event that describes the scan state when libssavpUpdate catches an
     * exception. The string "null" is written when the mode or the progress is missing.
     */
    private void firebaseLogActivityStatus(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("Scanning Mode", currentStatus != null ? currentStatus.name() : "null");
        bundle.putString("Stamp HRC", mLibssavpProgress != null ? mLibssavpProgress.getStampHRC()
                : "null");
        bundle.putBoolean("Is StateResults null?", mStateResults != null);
        bundle.putBoolean("Is fragment finishing?", isRemoving());
        bundle.putBoolean("Is activity finishing?", getActivity() == null || getActivity().isFinishing());
        bundle.putBoolean("Is UI Thread?", Looper.getMainLooper().getThread() == Thread.currentThread());
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * The processor is stopped and the camera released before removal, and the field is cleared so
     * later calls do nothing.
     */
    private void removeCameraFragment() {
        if (mCameraFragment != null) {
            mCameraFragment.stopFrameProcessor();
            mCameraFragment.releaseCamera();
            removeFragment(mCameraFragment);
            mCameraFragment = null;
        }
    }

    private void removeOverlayFragment() {
        if (mOverlayFragment != null) {
            removeFragment(mOverlayFragment);
            mOverlayFragment = null;
        }
    }

    /**
     * Each removal is committed as its own transaction, and commit runs later on the main thread.
     * libssavpUpdate runs pending transactions when it needs the new fragments attached at once.
     */
    private void removeFragment(Fragment fragment) {
        if (fragment != null) {
            final FragmentManager manager = getActivity().getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }

    /**
     * Signals the second scan step with vibration and a beep from the host MainActivity, and shows
     * that step on the overlay.
     */
    public void onSecondStep() {
        ((MainActivity) getActivity()).vibrateAndBeep();
        mOverlayFragment.showSecondStep();
    }

    /**
     * Restarts the scan in QR_MODE; dialogs, timeouts and errors use this form.
     */
    public void resetAllSteps() {
        resetAllSteps(ScanningMode.QR_MODE);
    }

    private void removeHrcDialog() {
        if (mHrcDialog != null) {
            mHrcDialog.dismiss();
            mHrcDialog = null;
        }
    }

    /**
     * Tears down the HRC dialog and every child fragment before showing the first step, so no
     * earlier camera or input view stays attached.
     */
    public void resetAllSteps(ScanningMode mode) {
        removeHrcDialog();
        removeCameraNotAllowedFragment();
        removeCameraFragment();
        removeOverlayFragment();
        removeManualHRCInputFragment();
        showFirstStep(mode);
    }

    /**
     * Retries only the HRC reading. The camera restarts in HRC_MODE while a copy of the current
     * progress is kept in mConsolidatedProgress. sendRequest then takes the QR data from that
     * copy, and onTextChanged takes the stamp descriptor from it when the new progress has no QR
     * code.
     */
    public void resetForOcrStepOnly() {
        LogUtils.d(TAG, "resetForOcrStepOnly()");
        currentStatus = ScanningMode.HRC_MODE;
        if (animHandler != null) {
            animHandler.removeCallbacksAndMessages(null);
        }
        animHandler = null;
        // The copy is taken before mLibssavpProgress is cleared; if there is no current progress,
        // the copy becomes null.
        mConsolidatedProgress = mLibssavpProgress != null ? mLibssavpProgress.getCopy() : null;
        mLibssavpProgress = null;
        removeHrcDialog();
        removeCameraFragment();
        removeOverlayFragment();
        displayCameraFragment();
    }

    /**
     * Clears the progress, state results, pending delayed task and server product information of
     * the last scan before choosing which fragments to show for the mode.
     */
    private void showFirstStep(ScanningMode status) {
        LogUtils.i(TAG, "showFirstStep()");
        currentStatus = status;
        mLibssavpProgress = null;
        mConsolidatedProgress = null;
        mStateResults = null;
        if (animHandler != null) {
            animHandler.removeCallbacksAndMessages(null);
        }
        animHandler = null;
        remoteProductInformation = null;

        switch (status) {
            case QR_MODE:
            case HRC_MODE:
                removeManualHRCInputFragment();
                // While a request or its confirmation is pending, the camera is not reopened
                // behind the dialog.
                if (!isDialogShowing) {
                    displayCameraFragment();
                }
                break;
            case TEXT_INPUT:
                removeCameraFragment();
                removeOverlayFragment();
                displayManualHRCInputFragment();
                break;
        }
    }

    /**
     * Receives decoder progress. A null progress is ignored, and any exception is logged to
     * analytics and restarts the scan in QR_MODE.
     */
    private void libssavpUpdate(LabelAuthProgress progress) {
        if (progress == null) return;

        try {
            mLibssavpProgress = progress;

            // State results already exist, so the scan has passed its first step: an OCR failure
            // asks for the HRC by hand, otherwise the request is sent.
            if (mStateResults != null) {
                if (mLibssavpProgress.isOcrFailed()) {
                    displaysOcrRetryPopup();
                } else {
                    sendRequest();
                }
            } else {
                // A decoded QR code leads to one of three outcomes. An OCR failure restarts and
                // shows the timeout hint on the new overlay. A non-blank HRC releases the camera
                // and asks the user to confirm the label. Anything else shows "QR not found".
                if (mLibssavpProgress.getQrCode() != null) {
                    if (mLibssavpProgress.isOcrFailed()) {
                        resetAllSteps();
                        // Runs the transactions queued by resetAllSteps at once, so the new
                        // overlay is attached before it is asked to show the timeout hint.
                        getActivity().getFragmentManager().executePendingTransactions();
                        mOverlayFragment.showFeedbackHint(getString(R.string.feedback_hint_timeout), HINT_LONG_DURATION);
                    } else if (mLibssavpProgress.getStampHRC() != null && !mLibssavpProgress.getStampHRC().trim().isEmpty()) {
                        if (mCameraFragment != null) {
                            mCameraFragment.releaseCamera();
                            mCameraFragment.stopFrameProcessor();
                        }
                        // The outcome arrives in onActivityResult under REQUEST_AUTHENTICITY_CODE.
                        Intent intent = new Intent(getActivity(), ConfirmLabelAuthenticityActivity.class);
                        startActivityForResult(intent, REQUEST_AUTHENTICITY_CODE);
                    } else {
                        mOverlayFragment.showQRNotFound();
                    }
                } else {

                    // No QR code was decoded, so the camera is released and the decision rests on
                    // the HRC alone.
                    if (mCameraFragment != null) {
                        mCameraFragment.releaseCamera();
                        mCameraFragment.stopFrameProcessor();
                    }
                    // An OCR failure only leads to the HRC dialog in HRC_MODE. Otherwise a
                    // non-blank HRC is sent, and a blank or missing one shows "QR not found".
                    if (ScanningMode.HRC_MODE.equals(currentStatus) && mLibssavpProgress.isOcrFailed()) {
                        displaysOcrRetryPopup();
                    } else if (mLibssavpProgress.getStampHRC() != null && !mLibssavpProgress.getStampHRC().trim().isEmpty()) {
                        sendRequest();
                    } else {
                        mOverlayFragment.showQRNotFound();
                    }
                }
            }
        } catch (Exception e) {
            firebaseLogActivityStatus("Results notification ERROR");
            resetAllSteps();
        }
    }

    /**
     * For the confirmation request, RESULT_OK does nothing further. Any other result code is
     * stored as the label's authenticity and the request is sent. The camera and overlay are
     * removed first, and isDialogShowing is set so the camera stays off while the request is
     * pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_AUTHENTICITY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                return;
            } else {
                if (mLibssavpProgress != null) {
                    removeCameraFragment();
                    removeOverlayFragment();
                    mLibssavpProgress.setAuthenticity(resultCode);
                    isDialogShowing = true;
                    sendRequest();
                }
            }
        }
    }

    /**
     * A null array or one with a single entry counts as done, and so does an array of length 2,
     * because the loop does not run. Otherwise the entries at indices 2, 4, 6 and so on are
     * checked, and any one of 30 or less means not done. For example, {5, 0, 40, 0, 31} is done,
     * but {5, 0, 40, 0, 30} is not.
     */
    private boolean isParallelCaseDone(int[] progress) {
        if (progress == null || progress.length == 1) return true;

        boolean done = true;
        for (int i = 2; i < progress.length; i += 2) {
            if (progress[i] <= 30) {
                done = false;
                break;
            }
        }
        return done;
    }

    /**
     * Handles each state update from the camera: it may show the second step, shows or cancels the
     * low-light hint, schedules the request once per scan, and restarts on a timed-out finish.
     */
    private void stateResultsUpdate(StateResults stateResults) {

        // In QR_MODE the first update removes the camera fragment and sets currentStatus to null,
        // so later updates skip this block.
        if (ScanningMode.QR_MODE.equals(currentStatus) == true) {
            currentStatus = null;
            // remove camera fragment
            if (mCameraFragment != null) {
                removeFragment(mCameraFragment);
                mCameraFragment = null;
            }
        }

        if (null == stateResults) {
            return;
        }
        mStateResults = stateResults;

        // The second step is shown only when the parallel progress is done, material
        // authentication is the current state, and the scan has not timed out.
        if (isParallelCaseDone(stateResults.getProgress()) && mStateResults.getState() == StateResults.State.AUTHENTICATE_MATERIAL && !mStateResults.isTimeout()) {
            onSecondStep();
        }

        if (mOverlayFragment != null) {
            // Example: a luminosity of 15 shows the hint, a later 25 leaves it in place, and 40
            // cancels it.
            if (mStateResults.getLuminosity() < LOW_LIGHT_LOWER_THRESHOLD) {
                mOverlayFragment.showFeedbackHint(getString(R.string.feedback_hint_low_light), HINT_SHORT_DURATION);
            } else if (mStateResults.getLuminosity() >= LOW_LIGHT_HIGHER_THRESHOLD) {
                mOverlayFragment.cancelFeedbackHint();
            }
        }

        // A non-null animHandler acts as a one-shot latch, so only one delayed request or retry
        // popup is scheduled per scan even though angle progress stays at 1 or more over many
        // updates. showFirstStep and resetForOcrStepOnly cancel its pending task and clear it to
        // re-arm.
        if (mStateResults != null
                && mStateResults.getAngleProgress() >= 1
                && animHandler == null) {
            // The task is posted on this thread's looper and runs once, after ANIMATION_DELAY.
            animHandler = new Handler();

            Runnable animRunnable = () -> {
                // Without a progress yet sendRequest does nothing; libssavpUpdate acts once it comes.
                if (mLibssavpProgress == null || !mLibssavpProgress.isOcrFailed()) {
                    sendRequest();
                } else {
                    displaysOcrRetryPopup();
                }
            };

            animHandler.postDelayed(animRunnable, ANIMATION_DELAY);
        }

        // A finished scan that timed out shows the timeout hint on the current overlay, then
        // restarts in QR_MODE.
        if (mStateResults != null && mStateResults.getState() == StateResults.State.DONE
                && mStateResults.isTimeout()) {
            showTimeoutAndFinish();
        }
    }

    private void showTimeoutAndFinish() {
        displayScanTimeoutHint();
        resetAllSteps();
    }

    /**
     * Does nothing unless there is a progress with a non-null HRC. Otherwise it closes the HRC and
     * earlier dialogs, shows the progress dialog, builds the product info, and binds a new
     * service. Any earlier service is detached first so only the newest request reports back. The
     * camera and overlay are removed last, so scanning ends while the request runs.
     */
    private void sendRequest() {
        if (mLibssavpProgress != null && mLibssavpProgress.getStampHRC() != null) {
            removeHrcDialog();
            dismissDialogs();

            showProgressDialog();
            // Creates a scan session if none exists, so the stats written by the response handlers
            // have a target.
            if (statsManager.getScanSessionStats() == null) {
                statsManager.createScanSessionStats();
            }
            // The HRC counts as read by OCR only when OCR did not fail. QR data comes from the
            // kept copy after an OCR-only retry, and otherwise from the current progress.
            localProductInfo = new LocalProductInfo(mLibssavpProgress.getStampHRC(),
                    !mLibssavpProgress.isOcrFailed(), ((MainActivity) getActivity()).getLocation(), mLibssavpProgress.getAuthenticity(),
                    retrieveNSQRData(mConsolidatedProgress == null ? mLibssavpProgress : mConsolidatedProgress), null);


            if (mBindService != null) {
                mBindService.unregisterListener(this);
                mBindService.onDestroy();
            }
            mBindService = new ProductInformationBindService();
            mBindService.registerListener(this);
            mBindService.bindService(getActivity(), localProductInfo);

            // Timing starts when the service is bound; onUpdateProductData stops the watch and
            // stores the duration.
            productRequestDuration.start();
            productRequestDuration.start();

            removeCameraFragment();
            removeCameraNotAllowedFragment();
            removeOverlayFragment();
        }
    }

    /**
     * Returns null unless the progress has both a QR code and NS data. Without a quality reading,
     * the module size is 0.0 and the blur is -1.
     */
    private NSQRData retrieveNSQRData(LabelAuthProgress labelAuthProgress) {
        NSQRData nsqrData = null;

        if (labelAuthProgress.getQrCode() != null && labelAuthProgress.getNsData() != null) {
            NSQuality quality = labelAuthProgress.getNsQuality();

            double qrModuleSize = quality == null ? 0.0 : quality.getQRModuleSize();
            double qrBlurAmount = quality == null ? -1 : quality.getBlurriness();
            String qrType = labelAuthProgress.getQrCode();
            // Width and height both take the single QR size, since the symbol is square.
            int qrWidthInModules = labelAuthProgress.getQrSize();
            int qrHeightInModules = labelAuthProgress.getQrSize();

            nsqrData = new NSQRData(qrModuleSize, qrBlurAmount, qrType, qrWidthInModules, qrHeightInModules, labelAuthProgress.getQrEcl(), labelAuthProgress.getNsData());
        }

        return nsqrData;
    }

    /**
     * Called from the camera delegate; the hint is skipped when there is no overlay.
     */
    public void invalidQRDetected() {
        if (mOverlayFragment != null) {
            mOverlayFragment.showFeedbackHint(getString(R.string.feedback_hint_wrong_qr), HINT_LONG_DURATION);
        }
    }

    private void displayScanTimeoutHint() {
        if (mOverlayFragment != null) {
            mOverlayFragment.showFeedbackHint(getString(R.string.feedback_hint_scan_timeout), HINT_LONG_DURATION);
        }
    }

    /**
     * Stops the request timeout and the progress dialog, then opens the result activity that
     * matches the material authenticity. NOT_FOUND and any unlisted value open nothing here. In
     * debug mode, a MAX_SCORE value from the debug data is shown as a toast.
     */
    private void switchActivity() {
        cancelHandler();
        dismissDialogs();


        switch (remoteProductInformation.getMaterialAuthenticity()) {
            case GENUINE:
                startGenuineProductInfoActivity();
                break;
            case FOUND:
                //Non authenticable product
                startNotAuthenticatedProductInfoActivity();
                break;
            case FAKE:
                startLabelActivity(FakeLabelActivity.class, FlowIdentifier.FALSE_PRODUCT.name());
                break;
            case TOO_FREQUENT:
                startLabelActivity(TooFrequentLabelActivity.class, FlowIdentifier.TOO_FREQUENT.name());
                break;
            // Not-activated and suspicious products share the suspicious screen, where the user's
            // choice (genuine or fake) picks the flow.
            case NOT_ACTIVATED:
            case SUSPICIOUS:
                startLabelActivity(SuspiciousLabelActivity.class, null);
                break;
        }

        if (Settings.isDebugMode() && remoteProductInformation.getDebugData() != null) {
            showMaxScoreToast((String) remoteProductInformation.getDebugData().get("MAX_SCORE"));
        }
    }

    protected void startGenuineProductInfoActivity() {
        startProductInfoActivity(FlowIdentifier.GENUINE_PRODUCT);
    }

    protected void startNotAuthenticatedProductInfoActivity() {
        startProductInfoActivity(FlowIdentifier.NOT_AUTHENTICATED);
    }

    /**
     * Does nothing when the activity is missing or finishing. The context flow is the flow's
     * string form, with the SKU mismatch suffix appended only when both barcodes are non-empty and
     * differ. For example, local "123" and remote "456" get the suffix, while an empty local
     * barcode gives the plain flow.
     */
    private void startProductInfoActivity(FlowIdentifier flow) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), ProductInfoActivity.class);
            intent.putExtra(LOCAL_PRODUCT_INFORMATION, localProductInfo);
            intent.putExtra(REMOTE_PRODUCT_INFORMATION, remoteProductInformation);
            intent.putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), flow.toString() + (localProductInfo.getBarcode() != null
                    && !localProductInfo.getBarcode().isEmpty()
                    && remoteProductInformation.getBarcode() != null
                    && !remoteProductInformation.getBarcode().isEmpty()
                    && !remoteProductInformation.getBarcode().equals(localProductInfo.getBarcode()) ? FlowIdentifier.getSKUMismatchSuffix() : ""));

            if (remoteProductInformation.getDebugData() != null) {
                intent.putExtra(AUTH_DEBUG_DATA, CommonUtils.hashMapToString(remoteProductInformation.getDebugData()));
            }

            startActivity(intent);

            getActivity().overridePendingTransition(R.anim.child_slide_up,
                    R.anim.parent_slide_up);
        }
    }

    /**
     * Same extras as the product info screen. The flow passed in can be null, as for suspicious
     * labels, and is then stored as a null extra.
     */
    private void startLabelActivity(Class<? extends Activity> labelActivity, String flow) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent(getActivity(), labelActivity);
            intent.putExtra(LOCAL_PRODUCT_INFORMATION, localProductInfo);
            intent.putExtra(REMOTE_PRODUCT_INFORMATION, remoteProductInformation);
            intent.putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), flow);
            if (remoteProductInformation.getDebugData() != null) {
                intent.putExtra(AUTH_DEBUG_DATA, CommonUtils.hashMapToString(remoteProductInformation.getDebugData()));
            }
            startActivity(intent);

            getActivity().overridePendingTransition(R.anim.child_slide_up,
                    R.anim.parent_slide_up);
        }
    }

    /**
     * Closes the camera views, adds one to the OCR retry count in the scan session stats and saves
     * them, then asks for the HRC by hand.
     */
    private void displaysOcrRetryPopup() {
        removeCameraFragment();
        removeOverlayFragment();
        statsManager.getScanSessionStats().incrementStats("step1.ocr.stats.retryCount");
        statsManager.saveScanSessionStats();
        displayHrcInputDialog();
    }

    /**
     * Shown at most once at a time; the submit button stays disabled until onTextChanged accepts
     * the text. Cancel and back restart in QR_MODE, retry reruns only the OCR step, and submit
     * sends the HRC that onTextChanged stored in the progress.
     */
    private void displayHrcInputDialog() {
        if (mHrcDialog == null) {

            // inflate the serial input view
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_serial_input, null);
            final EditText editText = (EditText) view.findViewById(R.id.edit_text);
            editText.addTextChangedListener(this);

            // set dialog message
            alertDialogBuilder
                    .setTitle(getResources().getText(R.string.hrc_popup_title))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setView(view)
                    .setNegativeButton(getResources().getText(R.string.hrc_popup_cancel_button), (dialog, which) -> {
                        //Cancel
                        resetAllSteps();
                    })
                    .setNeutralButton(getResources().getText(R.string.hrc_popup_retry_button), (dialog, which) -> {
                        // Retry logo recognition
                        resetForOcrStepOnly();
                    })
                    .setPositiveButton(getResources().getText(R.string.hrc_popup_submit_button), (dialog, id) -> {

                        final TextView infoText = (TextView) mHrcDialog.findViewById(R.id.info_text);
                        // remove keyboard
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                                .INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(infoText.getWindowToken(), 0);

                        // send request with entered serial
                        sendRequest();
                    })
                    .setOnCancelListener(dialog -> {
                        //Cancel
                        resetAllSteps();
                    })
            ;

            // create alert dialog
            mHrcDialog = alertDialogBuilder.create();

            // show it
            mHrcDialog.show();
            // The button can only be fetched after show(), so it is disabled here rather than on
            // the builder.
            mHrcDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * Re-checks the dialog text on each change. The text must be letters and digits only, exactly
     * the descriptor's HRC size, and pass the descriptor's checksum. When it does, the validator's
     * form of the HRC is stored in the progress and the button is enabled. Otherwise the info line
     * names the first failed rule in the order characters, length, checksum. For example, "AB12"
     * against a size of 10 shows the length message, and matches() accepts an empty string as
     * valid characters.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (mHrcDialog != null) {

            // The current progress's QR code is used when it has one. When it has none, the kept
            // copy's code is used, or null if there is no copy.
            final String qrCode = (mLibssavpProgress.getQrCode() != null || mConsolidatedProgress == null)
                    ? mLibssavpProgress.getQrCode() : mConsolidatedProgress.getQrCode();
            // A blank or missing QR code falls back to the default stamp descriptor.
            final StampDescriptor descriptor = (qrCode == null || qrCode.trim().isEmpty())
                    ? Settings.getDefaultStampDescriptor()
                    : Settings.getStampDescriptorFromQR(qrCode);

            IHRCValidator validator = HRCValidatorFactory.createHrcValidator(descriptor.getHRCChecksumType(), descriptor.getHRCChecksumIndex());
            final boolean matchesChars = charSequence.toString().matches("^[a-zA-Z0-9]*");
            final boolean lengthAllows = charSequence.length() == descriptor.getHRCSize();
            final boolean satisfiesChecksum = lengthAllows && validator.verify(charSequence.toString());

            if (satisfiesChecksum) {
                mHrcDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                mLibssavpProgress.setStampHRC(validator.validateHrc(charSequence.toString()));

                final TextView infoText = (TextView) mHrcDialog.findViewById(R.id.info_text);
                // remove keyboard when entered hrc is valid
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(infoText.getWindowToken(), 0);
                mHrcDialog.findViewById(R.id.info_text).setVisibility(View.INVISIBLE);
            } else {
                mHrcDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                int resourceID = R.string.hrc_popup_serial_validity_info;
                if (!matchesChars) {
                    resourceID = R.string.hrc_popup_serial_chars_info;
                } else if (!lengthAllows) {
                    resourceID = R.string.hrc_popup_serial_length_info;
                }
                ((TextView) mHrcDialog.findViewById(R.id.info_text)).setText(resourceID);
                mHrcDialog.findViewById(R.id.info_text).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forwards flash changes only while the camera fragment exists and is resumed.
     */
    private final FlashDelegate flashDelegate = new FlashDelegate() {
        @Override
        public void activateCameraFlash() {
            if (mCameraFragment != null && mCameraFragment.isResumed()) {
                mCameraFragment.activateCameraFlash();
            }
        }

        @Override
        public void deactivateCameraFlash() {
            if (mCameraFragment != null && mCameraFragment.isResumed()) {
                mCameraFragment.deactivateCameraFlash();
            }
        }
    };

    public void turnFlashOff() {
        // Acts only when the flash is on; the overlay is gone in manual mode and during a request.
        if (flashDelegate.getFlashStatus() == FlashDelegate.FlashMode.FLASH_ON) {
            flashDelegate.deactivateCameraFlash();
            flashDelegate.setFlashStatusOff();
            if (mOverlayFragment != null) {
                mOverlayFragment.setFlashOff();
            }
        }
    }

    /**
     * Handles the product response. A null response counts as a communication error and an ERROR
     * response shows its error. Raw JSON is parsed: FAKE and TOO_FREQUENT open their screens
     * without an image, NOT_FOUND is saved to history and shown as a resource error, and any other
     * value fetches the product image first. The request duration is saved in every case.
     */
    @Override
    public void onUpdateProductData(DataType response) {
        productRequestDuration.stop();
        final ScanSessionStats stats = statsManager.getScanSessionStats();
        if (response != null) {
            if (response.getType() == DataType.Type.RAW_DATA) {
                String jsonStr = new String(((RawData) response).getData());
                remoteProductInformation = ProductInformation.fromJsonObject(CommonUtils.convertJsonStringToJsonObject(jsonStr));

                switch (remoteProductInformation.getMaterialAuthenticity()) {
                    case FAKE:
                    case TOO_FREQUENT:
                        switchActivity();
                        break;
                    case NOT_FOUND:
                        // The history listener is the history fragment of the host MainActivity.
                        HistoryManager historyManager = new HistoryManager(getActivity(),
                                (HistoryManager.HistoryListener) ((MainActivity) getActivity()).getHistoryFragment());
                        localProductInfo.setResult(AbstractHistoryItem.Result.NOT_FOUND);
                        historyManager.addItem(localProductInfo);

                        Error error = new Error(Error.Code.RESOURCE_NOT_FOUND);
                        treatProductRequestError(error, stats);
                        LogUtils.i(TAG, "Product not found");
                        break;
                    default:
                        //genuine product, or not activated or not authenticable...
                        stats.putStats("verificationId", remoteProductInformation.getVerificationId());
                        stats.putStats("RemoteCallStatus", STATUS_DONE);
                        localProductInfo.setDescription(remoteProductInformation.getDescription());
                        localProductInfo.setVerificationId(remoteProductInformation.getVerificationId());

                        //action to provide the product info is invoked OK, proceed to next step
                        imageRequestDuration.start();
                        String imageUrl = remoteProductInformation.getImageUrl();
                        mBindService.requestBitmap(imageUrl);
                        break;
                }

            } else if (response.getType() == DataType.Type.ERROR) {
                Error error = (Error) response;
                treatProductRequestError(error, stats);
                LogUtils.e(TAG, "Product request error=" + error);
            }
        } else { //null is for Communication Error
            Error error = new Error(Error.Code.COMMUNICATION_ERROR);
            treatProductRequestError(error, stats);
            LogUtils.e(TAG, "Product request error - Communication Error");
        }

        final String duration = String.valueOf(productRequestDuration.time());
        stats.putStats("step3.product.request.duration", duration);
        statsManager.saveScanSessionStats();
    }

    private void treatProductRequestError(final Error error, final ScanSessionStats stats) {
        cancelHandler();
        // The status is the error code's ordinal followed by "1"; ordinal 3 gives "31". The
        // timeout is cancelled first so it cannot raise a second error dialog.
        stats.putStats("RemoteCallStatus", String.valueOf(error.getCode().ordinal()) + "1");

        // Dialog changes are posted to the UI thread.
        getActivity().runOnUiThread(() -> {
            dismissDialogs();
            showErrorDialog(error);
        });
    }

    /**
     * Handles the image response. The image is cached under the last path segment of its URL; a
     * storage failure is only logged, and the result screen still opens. A raw response with no
     * data or no product information opens nothing. A non-raw response opens the result if product
     * information exists, and otherwise shows a communication error.
     */
    @Override
    public void onUpdateProductImage(DataType response) {
        imageRequestDuration.stop();
        final ScanSessionStats stats = statsManager.getScanSessionStats();

        if (response.getType() == DataType.Type.RAW_DATA) {

            byte[] data = ((RawData) response).getData();
            if (data != null && remoteProductInformation != null) {
                try {
                    String urlIdentifier = Uri.parse(remoteProductInformation.getImageUrl()).getLastPathSegment();
                    CommonUtils.storeInCache(getActivity().getApplicationContext(), urlIdentifier, data);
                } catch (IOException e) {
                    LogUtils.e(TAG, "Image could not be stored. IOException: " + e.getLocalizedMessage());
                }
                switchActivity();
            }

        } else {
            LogUtils.e(TAG, "Image request error - Image not in RAW");

            if (remoteProductInformation != null) {
                switchActivity();
            } else {
                Error error = new Error(Error.Code.COMMUNICATION_ERROR);
                treatProductRequestError(error, stats);
                LogUtils.e(TAG, "Image request error - Communication Error");
            }
        }

        final String duration = String.valueOf(imageRequestDuration.time());
        stats.putStats("step3.image.request.duration", duration);
        statsManager.saveScanSessionStats();
    }

    /**
     * Shows a progress dialog that cannot be cancelled and arms a timeout of Settings' product
     * information timeout. When it fires, it acts only if the dialog is still up and no product
     * information has arrived: it shows a communication error and detaches the service. Once
     * product information exists, a slow image request is not cut off by this timer.
     */
    public void showProgressDialog() {
        mDialog = ProgressDialog.show(getActivity(),
                getResources().getText(R.string.product_info_activity_progressbar_title),
                getResources().getText(R.string.product_info_activity_progressbar_message), true, true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        isDialogShowing = true;

        // Sets a timer in case the API doesn't answer
        mHandler = new Handler();
        mHandler.postDelayed(() -> {
            if (mDialog != null && mDialog.isShowing()) {
                if (remoteProductInformation == null) {
                    dismissDialogs();
                    showErrorDialog(new Error(Error.Code.COMMUNICATION_ERROR));
                    if (mBindService != null) {
                        mBindService.unregisterListener(ScanningFragment.this);
                        mBindService.onDestroy();
                    }
                }
            }
        }, Settings.getProductInformationTimeout());
    }

    /**
     * Clears isDialogShowing as well, so showFirstStep can reopen the camera afterwards.
     */
    private void dismissDialogs() {
        isDialogShowing = false;
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Builds an error dialog whose button and back action restart in QR_MODE. Codes without a case
     * get an empty title and message.
     */
    public void showErrorDialog(Error error) {
        final Error.Code errorCode = error.getCode();
        String title = "";
        String message = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        builder.setNegativeButton(R.string.request_failed_popup_button, (dialog, which) -> {
            isDialogShowing = false;
            dialog.dismiss();
            resetAllSteps();
        });

        builder.setOnCancelListener(dialog -> {
            isDialogShowing = false;
            dialog.dismiss();
            resetAllSteps();
        });

        switch (errorCode) {
            case COMMUNICATION_ERROR:
                title = getString(R.string.request_failed_popup_title_communication_error);
                message = getString(R.string.request_failed_popup_message_communication_error);
                break;
            case AUTHENTICATION_FAILED:
            case AUTHENTICATION_SYNC_REQUIRED:
            case AUTHENTICATION_PAIRING_REQUIRED:
                title = getString(R.string.request_failed_popup_title_registration_failed);
                message = getString(R.string.request_failed_popup_message_registration_failed);
                break;
            case ALLOWANCE_EXCEEDED:
                title = getString(R.string.request_failed_popup_title_allowance_exceeded);
                // retryFrequency is in seconds and shown in minutes, at least 2: 300 gives 5, 90
                // gives 2, and missing data gives -1, which also gives 2.
                int retryFrequency = -1;
                Object data = error.getData();
                if (data != null && data instanceof Integer) {
                    retryFrequency = ((Integer) data).intValue();
                }
                message = String.format(getString(R.string.request_failed_popup_message_allowance_exceeded),
                        Math.max(retryFrequency / 60, 2));
                break;
            case RESOURCE_NOT_FOUND:
                title = getString(R.string.request_failed_popup_title_hrc_not_found);
                String hrcString = "";
                // The HRC is taken from the current progress first, then from the sent product
                // info, and stays empty if neither exists.
                if (mLibssavpProgress != null) {
                    hrcString = mLibssavpProgress.getStampHRC();
                } else if (localProductInfo != null) {
                    hrcString = localProductInfo.getHrc();
                }
                message = String.format(getString(R.string.request_failed_popup_message_hrc_not_found), hrcString);
                // Clears the restart button so the report button is the only one offered; back
                // still restarts.
                builder.setNegativeButton(null, null);

                builder.setPositiveButton(R.string.request_failed_popup_report_button, (dialog, which) -> {
                    isDialogShowing = false;
                    dialog.dismiss();
                    initReportActivity();
                });

                break;
        }

        builder.setTitle(title);
        builder.setMessage(message);

        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Opens the reporting screen for a product that was not found, with the HRC and verification
     * id, or "0" for either that is missing.
     */
    private void initReportActivity() {
        Intent intent = new Intent(getActivity(), ReportingActivity.class);
        intent.putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), FlowIdentifier.PRODUCT_NOT_FOUND.name());
        // 0 is sent when the value is unknown
        Serializable unknownValue = "0";
        intent.putExtra(ReportingRequestAttributes.PRODUCT_ID.getKey(), localProductInfo != null ? localProductInfo.getHrc() : unknownValue);
        intent.putExtra(ReportingRequestAttributes.VERIFICATION_ID.getKey(), remoteProductInformation != null ? remoteProductInformation.getVerificationId() : unknownValue);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.child_slide_up, R.anim.parent_slide_up);
    }

    /**
     * Removes the pending timeout task and clears the handler; a repeat call does nothing.
     */
    private void cancelHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * The debug MAX_SCORE text is inserted into a string resource and shown as a long toast.
     */
    private void showMaxScoreToast(String maxScore) {
        Toast.makeText(getActivity(), String.format(getString(R.string.feedback_hint_max_score), maxScore), Toast.LENGTH_LONG).show();
    }

    /**
     * Routes camera callbacks to this fragment's handlers; the async init callback is ignored.
     */
    private final CameraDelegate cameraDelegate = new CameraDelegate() {
        @Override
        public void onStateResultsUpdate(StateResults states) {
            stateResultsUpdate(states);
        }

        @Override
        public void onAsyncInitDone() {

        }

        @Override
        public void onLibssavpUpdate(LabelAuthProgress progress) {
            libssavpUpdate(progress);
        }

        @Override
        public void onInvalidQRDetected() {
            invalidQRDetected();
        }
    };

    /**
     * Assigned in onCreate and used by firebaseLogActivityStatus.
     */
    private FirebaseAnalytics firebaseAnalytics;
}
