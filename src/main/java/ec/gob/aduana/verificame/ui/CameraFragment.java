/*
 * Runs the camera preview on a SurfaceView and feeds each preview frame to a processor runner that
 * looks for the QR code and the stamp. The camera is opened in onCreate. Each surface creation or
 * change re-applies the camera parameters, sizes the NV21 buffer and the OpenCV Mats from the
 * chosen preview size, rebuilds the runner and starts the preview. Once setProcessorReady(true) is
 * called, frames are converted to RGB in onPreviewFrame and pushed to the runner, which reports
 * progress back through mHandler. onStop releases the runner, then the camera and the frame
 * memory.
 */
package ec.gob.aduana.verificame.ui;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.statistics.StatsManager;
import com.belnovik.ssavp.sclib.ui.camera.CameraDebugView;
import com.belnovik.ssavp.sclib.ui.camera.CameraDelegate;
import com.belnovik.ssavp.sclib.ui.camera.processor.FrameProcessor;
import com.belnovik.ssavp.sclib.ui.camera.processor.LabelAuthProgress;
import com.belnovik.ssavp.sclib.ui.camera.processor.ProcessorRunner;
import com.belnovik.ssavp.sclib.ui.utils.ErrorDialog;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.SmartCheckApplication;
import ec.gob.aduana.verificame.ui.utils.PreviewSizeTool;

import java.io.IOException;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * The fragment is its own surface, preview-frame and autofocus callback. setDelegate must be
 * called before the runner reports progress, because the handler calls the delegate without a null
 * check.
 */
public class CameraFragment extends Fragment implements
        SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusCallback {

    public static final String TAG = CameraFragment.class.getSimpleName();

    // aspect ratio of the camera preview (portrait mode)
    private final static float aspectRatio = 4.0f / 3.0f; 

    private Camera mCamera;
    private CameraDelegate mDelegate;

    /**
     * Set when an autofocus run is started and cleared when its done message is handled. While it
     * is set, trigger messages are neither acted on nor scheduled.
     */
    private boolean mIsPerformingAutoFocus = false;
    /**
     * Set from outside through setProcessorReady. While it is false, preview frames go back to the
     * camera unprocessed.
     */
    private boolean mProcessorReady = false;

    /**
     * Preview size in sensor (landscape) orientation, read in setupFrameBuffers. getVisorAreaBox
     * scales the visor boxes from these two values.
     */
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * The single callback buffer the camera writes each preview frame into. It is queued again
     * after every frame.
     */
    private byte[] mBuffer;

    private StatsManager mStatsManager;
    private ProcessorRunner mProcessorRunner;
    /**
     * Both Mats are reused for every frame. They are released and created again on each setup.
     */
    private Mat mRgbaFrame;
    private Mat mNV21Frame;

    private Bitmap mBitmap = null;

    /**
     * Sent with every frame to the runner; set through setHRCDecodingMode.
     */
    private boolean hrcDecodingOnlyMode = false;
    
    /**
     * Negative ids keep these messages apart from runner progress messages, whose what is a status
     * ordinal of zero or more.
     */
    private static final int MESSAGE_ID_TRIGGER_AUTOFOCUS = -1;
    private static final int MESSAGE_ID_AUTOFOCUS_DONE = -2;
    private static final int CAMERA_AUTOFOCUS_DELAY = 2000; // autofocus message will be delayed 2s
    /**
     * Autofocus triggers and completions all pass through this handler, so mIsPerformingAutoFocus
     * is changed only inside handleMessage.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg)
        {
        	
            // Do nothing if frame processor has stopped
            if(getActivity() == null)
                return;
            
            // -1: Autofocus message
            // -2: Autofocus done message
            if(msg.what < 0)
            {
                // Autofocus messages are ignored entirely unless the QR autofocus lock setting is
                // on.
                if(Settings.isQRLockAutofocus())
                {
                    if(msg.what == MESSAGE_ID_TRIGGER_AUTOFOCUS && !mIsPerformingAutoFocus)
                    {
                        try
                        {
                            // try to remove autofocus message from queue if there is any
                            mHandler.removeMessages(MESSAGE_ID_TRIGGER_AUTOFOCUS);

                            // trigger autofocus
                            mIsPerformingAutoFocus = true;
                            // When the run ends, onAutoFocus posts MESSAGE_ID_AUTOFOCUS_DONE,
                            // which clears the flag.
                            mCamera.autoFocus(CameraFragment.this);
                        }
                        catch(Exception ex)
                        {
                            // camera.autofocus() may fail; no done message comes then
                            mIsPerformingAutoFocus = false;
                        }
                    }
                    else if(msg.what == MESSAGE_ID_AUTOFOCUS_DONE)
                    {
                        mIsPerformingAutoFocus = false;
                    }
                }

            }
            else
            {
                // A non-negative what is taken as a ProcessorProgressStatus ordinal. A value past
                // the last constant would throw ArrayIndexOutOfBoundsException.
                ProcessorRunner.ProcessorProgressStatus status = ProcessorRunner.ProcessorProgressStatus.values()[msg.what];

                switch(status)
                {
                    case QR_DETECTION:
                    {
                        // msg.obj may be null here. The wrong-QR check runs only when a progress
                        // object is attached.
                        if(msg.obj != null && ((LabelAuthProgress) msg.obj).isWrongQr())
                        {
                          mDelegate.onInvalidQRDetected();
                        }
                        break;
                    }

                    case STAMP_PROCESSING:
                        break;

                    // Both timeouts are logged and then fall through to STAMP_PROCESSED. In all
                    // three cases the delegate gets the progress and the method returns without
                    // scheduling autofocus.
                    case QR_DETECTION_TIMEOUT:
                    case STAMP_PROCESSING_TIMEOUT:
                        LogUtils.e(TAG, status + " Timeout");
                    case STAMP_PROCESSED:
                    {
                        mDelegate.sendLibssavpProgress((LabelAuthProgress) msg.obj);
                        return;
                    }

                    default:
                        return;
                }

                // Only QR_DETECTION and STAMP_PROCESSING get this far. triggerAutofocus reads
                // msg.obj without a null check, so with the lock setting on these messages need a
                // progress object.
                if(Settings.isQRLockAutofocus())
                {
                    triggerAutofocus((LabelAuthProgress) msg.obj);
                }
            }
        }
    };

    /**
     * Camera focus modes in order of preference
     */
    public static final String[] cameraFocusModesByPreference =
                                                {
                                                    Camera.Parameters.FOCUS_MODE_MACRO,
                                                    Camera.Parameters.FOCUS_MODE_AUTO
                                                 };

    /**
     * Returns this so the setters can be chained.
     */
    public CameraFragment setDelegate(CameraDelegate delegate)
    {
        mDelegate = delegate;
        return this;
    }

    public CameraFragment setHRCDecodingMode(boolean mode) {
		hrcDecodingOnlyMode = mode;
    	return this;
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Needs an attached activity whose application is a SmartCheckApplication.
        mStatsManager = ((SmartCheckApplication) getActivity().getApplication())
                .getStatsManager();
        // If opening fails, mCamera stays null, the surface callbacks return early and no preview
        // starts.
        mCamera = createCamera();
        if (mCamera == null)
        {
            // Show camera error dialog
            ErrorDialog.createCustomErrorDialog(
                    getActivity(),
                    getString(R.string.camera_error_popup_title),
                    getString(R.string.camera_error_popup_message)).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contextView, Bundle savedState)
    {
        LogUtils.d(TAG, "onCreateView");

        SurfaceView view = new SurfaceView(getActivity());
        view.getHolder().addCallback(this);
        
        // The debug view is only added in camera debug mode
        if(Settings.isCameraDebugMode())
        {
        	// layout_debug is looked up in the activity's layout, not in this fragment's view.
        	FrameLayout debugLayout = (FrameLayout) getActivity().findViewById(R.id.layout_debug);

	        mDebugView = new CameraDebugView(getActivity());
	        debugLayout.addView(mDebugView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    private CameraDebugView mDebugView;

    @Override
    public void onResume()
    {
        super.onResume();
        LogUtils.d(TAG, "onResume");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The runner is released first, then the camera and the frame memory. Both methods take
        // the fragment lock, so neither can run in the middle of onPreviewFrame.
        stopFrameProcessor();
        releaseCamera();

        if(Settings.isCameraDebugMode())
        {
	        FrameLayout debugLayout = (FrameLayout) getActivity().findViewById(R.id.layout_debug);
	        if(debugLayout != null && mDebugView != null)
	        {
	        	debugLayout.removeView(mDebugView);
	        	mDebugView = null;
	        }
        }
    }

    /**
     * Attempts to create new camera
     *
     * @return newly created camera otherwise null
     */
    private static Camera createCamera()
    {
        Camera camera = null;

        try
        {
            // Camera.open() gives the first back-facing camera, or null when there is none. It
            // throws when the camera cannot be opened, which also ends in null.
            camera = Camera.open();
        }
        catch(Exception e)
        {
            // if the camera is not available, null is returned
        }

        return camera;
    }

    public synchronized void stopFrameProcessor()
    {
        // With no runner this does nothing, so it can be called again after a release.
        if(mProcessorRunner != null)
        {
            mProcessorRunner.release();
            mProcessorRunner = null;
        }
    }

    /**
     * The processor gets the HRC visor box. That box needs the frame size and a laid-out view, so
     * this must follow setupFrameBuffers.
     */
    public synchronized void initFrameProcessor()
    {
        // A runner of an earlier setup (each surface change sets up again) is released first
        stopFrameProcessor();

        // Default region of interest
        mProcessorRunner = new ProcessorRunner(
                                mHandler
                                ,new FrameProcessor(getActivity(), getHRCAreaBox()));
    }

    public synchronized void releaseCamera()
    {

        try
        {
            if(mCamera != null)
            {
                mCamera.stopPreview();
            }
        }
        catch(Exception e)
        {
            // Stopping the preview failed, the camera is released anyway
            LogUtils.i(TAG, "stopCameraPreview()");
        }

        if(mCamera != null)
        {
            mCamera.release();
            mCamera = null;
        }

        // All per-setup frame memory goes with the camera. The next surface setup builds it again.
        mBuffer = null;
        if(mNV21Frame != null)
        {
            mNV21Frame.release();
            mNV21Frame = null;
        }
        if(mRgbaFrame != null)
        {
            mRgbaFrame.release();
            mRgbaFrame = null;
        }
        if(mBitmap != null)
        {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    private synchronized void startCameraPreview()
    {
        LogUtils.d(TAG, "startCameraPreview");

        // The order matters: the parameters fix the preview size, the buffers are sized from that
        // size, and the processor's visor box is scaled from the buffer dimensions.
        setupCamera();
        setupFrameBuffers();
        initFrameProcessor();

        try
        {
            // A failed start is only logged, and no scan session stats are created for it.
            mCamera.startPreview();
            mStatsManager.createScanSessionStats();
        }
        catch(Exception ex)
        {
            LogUtils.e(TAG, "startCameraPreview(): " + ex);
        }
    }

    /**
     * Get visor area box
     *
     * @return rect containing visor area
     */
    private Rect getHRCAreaBox()
    {
        return getVisorAreaBox(R.id.hrc_frame);
    }

    private Rect getQRAreaBox()
    {
        return getVisorAreaBox(R.id.qr_frame);
    }

    /**
     * Maps a visor view onto a box in camera-frame pixels by scaling the visor's size to the
     * rotated frame.
     */
    private Rect getVisorAreaBox(int layoutId)
    {
        Rect rect = null;
        View visor = getActivity().findViewById(layoutId);

        // Scale ratios between the camera frame and the view (frame is rotated by 90 degrees)
        float heightRatio = mFrameHeight * 1.0f / getView().getWidth();
        float widthRatio = mFrameWidth * 1.0f / getView().getHeight();

        // The frame is rotated by 90 degrees against the view. The visor's on-screen width
        // therefore maps to the frame's height, and its on-screen height to the frame's width.
        int height = Math.round(heightRatio * visor.getWidth());
        int width = Math.round(widthRatio * visor.getHeight());

        // The box is centred in the frame; the visor's position on screen is not used.
        int x = (mFrameHeight - height) / 2;
        int y = (mFrameWidth - width) / 2;

        // Example: an 800x600 frame in a 600x800 view gives both ratios 1. A visor 400 wide and
        // 300 high then gives height 400, width 300, x 100 and y 250, so the box is Rect(250, 100,
        // 300, 400).
        rect = new Rect(y, x, width, height);

        return rect;
    }

    /**
     * Darkens the fragment view and hides both visors.
     */
    protected void fadePreview()
    {
        fadeBackground();
        showVisor();
    }

    private void showVisor()
    {
        View[] visors =
        {
          getActivity().findViewById(R.id.hrc_frame)
          ,getActivity().findViewById(R.id.qr_frame)
        };

        for(View visor: visors)
        {
            // GONE also removes each visor from the layout.
            visor.setVisibility(View.GONE);
        }
    }

    private void fadeBackground()
    {
        View view = getView();
        view.setBackgroundColor(getResources().getColor(R.color.black_overlay));
    }

    public void setupCamera()
    {
        // Only the displayed preview is rotated. The bytes delivered to onPreviewFrame stay in
        // sensor orientation.
        mCamera.setDisplayOrientation(90);

        Camera.Parameters params = mCamera.getParameters();
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

        // install focus mode
        setupFocusMode(params);
        View layoutCamera = getActivity().findViewById(R.id.layout_camera);
        // The layout's height and width are passed swapped, which matches the landscape
        // orientation of camera preview sizes.
        setPreviewSize(params, layoutCamera.getHeight(), layoutCamera.getWidth());

        mCamera.setParameters(params);
    }

    /**
     * Sets the first mode in cameraFocusModesByPreference that the camera supports. If none is
     * supported, or the list is null, the focus mode is left as it was.
     */
    private void setupFocusMode(Camera.Parameters params)
    {
        List<String> focusModes = params.getSupportedFocusModes();

        if(focusModes != null)
        {
            boolean optimalFocusModeFound = false;
            for(String focusMode : cameraFocusModesByPreference)
            {
                if(!optimalFocusModeFound && focusModes.contains(focusMode))
                {
                    optimalFocusModeFound = true;
                    params.setFocusMode(focusMode);
                    break;
                }
            }
        }
    }

    private void setPreviewSize(Camera.Parameters parameters,
            int previewWidth, int previewHeight)
    {
        int desiredWidth = previewWidth;
        int desiredHeight = previewHeight; 
        int desiredTextureWidth = 800;

        LogUtils.d(TAG, "desired view size: "
                + desiredWidth + "x" + desiredHeight + ", ratio = "
                + (float) desiredWidth / desiredHeight);

        PreviewSizeTool previewSizeTool = new PreviewSizeTool();

        PreviewSizeTool.Size optimalSize = previewSizeTool.getOptimalPreviewSize(parameters
                .getSupportedPreviewSizes(), desiredWidth, desiredHeight,
                desiredTextureWidth);

        // The chosen size is written into params only; setupCamera applies it with setParameters.
        parameters.setPreviewSize(optimalSize.width, optimalSize.height);
        LogUtils.d(TAG, "optimal size: "
                + optimalSize.width + "x" + optimalSize.height + ", ratio = "
                + (float) optimalSize.width / optimalSize.height);
    }

    public void setupFrameBuffers()
    {
        mFrameWidth = mCamera.getParameters().getPreviewSize().width;
        mFrameHeight = mCamera.getParameters().getPreviewSize().height;

        // Bytes are pixels times bits per pixel over 8. For the default NV21 format (12 bits), an
        // 800x480 preview needs 384000 * 12 / 8 = 576000 bytes.
        int size = mFrameWidth * mFrameHeight;
        size = size
                * ImageFormat
                        .getBitsPerPixel(mCamera.getParameters().getPreviewFormat()) / 8;

        mBuffer = new byte[size];

        // The Mats of an earlier setup (each surface change sets up again) are released first.
        if(mNV21Frame != null)
        {
            mNV21Frame.release();
        }
        if(mRgbaFrame != null)
        {
            mRgbaFrame.release();
        }

        // NV21 is a full-height Y plane followed by a half-height interleaved VU plane. The
        // single-channel Mat therefore has height * 3 / 2 rows: 720 rows of 800 for an 800x480
        // preview, the same 576000 bytes as the buffer.
        mNV21Frame = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth,
                CvType.CV_8UC1);
        mRgbaFrame = new Mat();

        // With a callback buffer, a frame is delivered only while a buffer is queued, so
        // onPreviewFrame must queue mBuffer again every time.
        mCamera.setPreviewCallbackWithBuffer(this);
        mCamera.addCallbackBuffer(mBuffer);
    }

    // Implement Camera Surface callback methods

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        LogUtils.d(TAG, "surfaceCreated");

        // mCamera is null when opening failed in onCreate or after onStop released it.
        if (mCamera == null)
        {
            return;
        }

        try
        {
            // If setPreviewDisplay throws, the preview is not started.
            mCamera.setPreviewDisplay(holder);
            startCameraPreview();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
    {
        LogUtils.d(TAG, "surfaceChanged: w=" + width + ", h=" + height);

        if (mCamera == null)
        {
            return;
        }

        //Check if the preview can be manipulated
        if (holder.getSurface() == null)
        {
            return;
        }

        // The preview must be stopped before the preview size and other parameters can change.
        try
        {
            //stop the preview
            mCamera.stopPreview();
        }
        catch (Exception ex)
        {
            // ignore, tried to stop a non-existent preview
        }

        try
        {
            // start preview with new settings
            mCamera.setPreviewDisplay(holder);
            // Repeats the whole setup for the new surface, replacing the buffers and the runner.
            startCameraPreview();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // The camera is not released here; onStop does that.
        LogUtils.d(TAG, "surfaceDestroyed");
    }

	@Override
	public synchronized void onPreviewFrame(byte[] data, Camera camera)
    {
        if(data == null || data.length == 0)
        {
            return;
        }

        // This method may be queued for delivery after calling camera.stopPreview(),
        // when the camera has already been released
        if(mCamera == null)
        {
            return;
        }

        // Until the processor is ready, frames are neither converted nor pushed, but the buffer is
        // still queued again at the end.
        if(mProcessorRunner != null && mProcessorReady)
        {
            // Convert from NV21 format to RGB
            mNV21Frame.put(0, 0, data);
            // Produces three-channel RGB in mRgbaFrame, with the width of the NV21 Mat and two
            // thirds of its rows.
            Imgproc.cvtColor(mNV21Frame, mRgbaFrame, Imgproc.COLOR_YUV2RGB_NV21);
        }

        // Frame processor can be released when this callback is called, thus don't call a non-thread safe methods
        if(mProcessorRunner != null && mProcessorReady)
        {
            // The same two Mats go with every frame and are overwritten by the next one.
            mProcessorRunner.pushFrame(mRgbaFrame, mNV21Frame, hrcDecodingOnlyMode);

            if(Settings.isCameraDebugMode() && mDebugView != null && mProcessorRunner != null)
            {
                mDebugView.updateDebugData(mProcessorRunner.getLabelAuthProgress()
                                        ,mProcessorRunner.getTessInputBitmap()
                                        ,mRgbaFrame);
            }
        }

        // Give the buffer back to the camera for the next frame
        mCamera.addCallbackBuffer(mBuffer);
    }

    /**
     * Trigger autofocus after a given delay
     */
    private void triggerAutofocus(LabelAuthProgress progress)
    {
        // Once the progress has a QR area, pending triggers are dropped so focus stays put.
        // Without one, a trigger is queued 2 s later unless a run is active. Several queued
        // triggers can pile up; handling the first one removes the rest.
        if(progress.getQrArea() != null)
        {
            mHandler.removeMessages(MESSAGE_ID_TRIGGER_AUTOFOCUS);
        }
        else
        {
            if(!mIsPerformingAutoFocus)
            {
                mHandler.sendEmptyMessageDelayed(MESSAGE_ID_TRIGGER_AUTOFOCUS
                        , CAMERA_AUTOFOCUS_DELAY);
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera)
    {
        // Completion goes through the handler so the flag is cleared there. Focus runs started by
        // the flash methods also end here.
        if(Settings.isQRLockAutofocus())
        {
            mHandler.sendEmptyMessage(MESSAGE_ID_AUTOFOCUS_DONE);
        }
    }

    /**
     * Set when frame processor is ready.
     *
     * @param ready true when frame processor is ready, false otherwise.
     */
    public void setProcessorReady(boolean ready)
    {
        mProcessorReady = ready;
    }
    
	/**
	 * Enable flash if camera is available
	 */
	public void activateCameraFlash()
	{
        // Any focus run is cancelled before the flash mode changes, and a new one is started
        // afterwards. Its end also reaches onAutoFocus.
        if(mCamera != null)
        {
            mCamera.cancelAutoFocus();

            Camera.Parameters p = mCamera.getParameters();
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);

            mCamera.autoFocus(this);
        }
	}
	
	/**
	 * Disable flash if camera is available
	 */
	public void deactivateCameraFlash()
	{
	    if(mCamera != null)
	    {
	        mCamera.cancelAutoFocus();

	        Camera.Parameters p = mCamera.getParameters();
	        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	        mCamera.setParameters(p);

	        mCamera.autoFocus(this);
	    }
	}

    /**
     * Runs when the class is initialised, before any Mat is created. A failed load is only logged.
     */
    static
    {
        // Load the OpenCV native libraries
        if(!OpenCVLoader.initDebug())
        {
            LogUtils.e(TAG, "Failed to load OpenCV...");
        }
    }
}
