/*
 * Shows a guidance overlay over the camera preview: QR and stamp visor frames, a no-QR panel, a
 * fading feedback hint and a flash button. The scanning mode, the flash delegate and the no-QR
 * listener must all be set through the chained setters before the view is created. onCreateView
 * reads the listener and calls showFirstStep, which uses the mode and the delegate. The show
 * methods switch which parts are visible, and the flash button toggles the delegate and updates
 * its label from the status the delegate then reports.
 */
package ec.gob.aduana.verificame.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.ui.camera.FlashDelegate;

import ec.gob.aduana.verificame.R;

/**
 * @title camera-overlay-layout class
 * @class CameraOverlayFragment
 * implementation of an overlay fragment to guide the user with
 * info labels and graphical representation of the stamp structure.
 */
public class CameraOverlayFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = CameraOverlayFragment.class.getSimpleName();

    /** text-view to show flash status in overlay */
    private TextView flashTextView = null;

    /** text-view to show info messages to the user */
    private TextView feedbackHintTextView = null;

    /** image-view to flash on/off button */
    private ImageView flashBtnImageView = null;

    /** Flash control delegate */
    private FlashDelegate mFlashDelegate;

    /** image-view containing the gauge to emulate a signature structure */
    private ImageView hrcFrame, hrcFrameHint;

    /** image-view containing the QR symbol to detect */
    private ImageView qrFrame, qrCode;

    /** scanning-mode parameter contains the reference of the scanning mode */
    private ScanningFragment.ScanningMode scanningMode;
    
    /**
     * Three fadeout animations are loaded separately from the same resource, one per view, so
     * resetting one leaves the others running.
     */
    private Animation feedbackHintAnimation;
    private Animation qrFadeoutAnimation;
    private Animation hrcHintFadeOutAnimation;
    private Animation fadeInAnimation;
    
    private View.OnClickListener noQROnClickListener;
    
    private ViewGroup noQRLayout;
    private ViewGroup flashBtnLayout;
      
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Set the scanning mode in Stamp-Recognition-Mode
	 */
	public CameraOverlayFragment setScanningMode(ScanningFragment.ScanningMode scanningmode)
	{
		this.scanningMode = scanningmode;
		return this;
	}
	
	/**
     * Set the flash delegate used to control the flash status
     */
    public CameraOverlayFragment setCameraFlashDelegate(FlashDelegate flashDelegate)
    {
        this.mFlashDelegate = flashDelegate;
        return this;
    }
    
    /**
     * Set the on Click Listener for no QR layout
     */
    public CameraOverlayFragment setOnNoQRTapListener(View.OnClickListener listener)
    {
        this.noQROnClickListener = listener;
        return this;
    }
    
	@Override
	public void onPause()
	{
		LogUtils.d(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		LogUtils.d(TAG, "onResume()");
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflated without a parent, so the root view's layout attributes from the XML are not
		// applied against a container.
		View view = inflater.inflate(R.layout.fragment_camera_overlay, null, false);

		feedbackHintTextView = (TextView) view.findViewById(R.id.feedback_hint);

		qrFrame = (ImageView) view.findViewById(R.id.qr_frame);
		qrCode = (ImageView) view.findViewById(R.id.qr_code);
		hrcFrame = (ImageView) view.findViewById(R.id.hrc_frame);
		hrcFrameHint = (ImageView) view.findViewById(R.id.hrc_frame_hint);
		
		noQRLayout = (ViewGroup) view.findViewById(R.id.noqr_layout);
		// The listener is read only here, so setOnNoQRTapListener must be called before the view
		// is created.
		noQRLayout.setOnClickListener(noQROnClickListener);
		
		flashBtnLayout = (ViewGroup) view.findViewById(R.id.flash_btn_layout);
		flashBtnLayout.setOnClickListener(this);
		
		flashTextView = (TextView) view.findViewById(R.id.flash_status);
		flashBtnImageView = (ImageView) view.findViewById(R.id.flash_btn);
		
		feedbackHintAnimation =  AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		qrFadeoutAnimation =  AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		hrcHintFadeOutAnimation =  AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
		fadeInAnimation =  AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_gauge);
		
		// showFirstStep switches on scanningMode and calls the flash delegate, so both must
		// already be set; a null mode throws NullPointerException.
		showFirstStep();
		
		return view;
	}

	/**
	 * Each call replaces the text and restarts the fade-out with the given duration in
	 * milliseconds. It does nothing before the view exists.
	 */
	public void showFeedbackHint(String hint, int duration)
    {
		if(feedbackHintTextView != null){
    		feedbackHintTextView.setText(hint);
	    	feedbackHintAnimation.reset();
	    	feedbackHintAnimation.setDuration(duration);	
	    	feedbackHintTextView.startAnimation(feedbackHintAnimation);
    	}
    }
	/**
	 * Stops the fade at once; the text stays as last set.
	 */
	public void cancelFeedbackHint()
	{
		if(feedbackHintTextView != null){
    		feedbackHintTextView.clearAnimation();
    	}
	}
	
	@Override
	public void onClick(View v) {
		LogUtils.d(TAG, "toggle flash");
		switch(v.getId())
		{
			case R.id.flash_btn_layout:
				// The delegate is toggled first and then asked for its new status, so the label
				// follows the delegate. A status other than FLASH_ON or FLASH_OFF leaves the label
				// unchanged.
				mFlashDelegate.toggleFlashStatus();
				switch(mFlashDelegate.getFlashStatus()){
					case FLASH_OFF: setFlashOff(); break;
					case FLASH_ON: setFlashOn();	break;
				}
			break;
		}
	}
	
	public void showFirstStep()
	{
		LogUtils.d(TAG, "showFirstStep()");
		// The first step always turns the flash off, in the delegate and on the label, and hides
		// every part before showing the ones for the mode.
		resetFlash();
		setVisibility(noQRLayout, false);
		setVisibility(hrcFrame, false);
		setVisibility(qrFrame, false);
		setVisibility(flashBtnLayout, false);
		
		switch(scanningMode)
		{
			case QR_MODE:
				setVisibility(flashBtnLayout, true);
				setVisibility(qrFrame, true);
				qrFadeoutAnimation.reset();
				qrCode.startAnimation(qrFadeoutAnimation);
			break;
			// In HRC mode both stamp frames stay invisible; only the hint's fade-out animation is
			// started.
			case HRC_MODE:
				setVisibility(flashBtnLayout, true);
				setVisibility(hrcFrame, false);
				setVisibility(hrcFrameHint, false);
				hrcHintFadeOutAnimation.reset();
				hrcFrameHint.startAnimation(hrcHintFadeOutAnimation);
			break;
		}
	}
	
	public void showSecondStep()
	{
		setVisibility(qrFrame, false);
		setVisibility(noQRLayout, false);
		setVisibility(hrcFrame, false);
		setVisibility(flashBtnLayout, true);
		
		if(fadeInAnimation != null){
			// The fade-in animation is only reset here, not started on any view.
			fadeInAnimation.reset();
		}
	}
	
	/**
	 * Only the no-QR panel stays visible; the flash button is hidden too.
	 */
	public void showQRNotFound(){
		setVisibility(noQRLayout, true);
		setVisibility(qrFrame, false);
		setVisibility(hrcFrame, false);
		setVisibility(flashBtnLayout, false);
	}
	
	private void resetFlash(){
		mFlashDelegate.setFlashStatusOff();
		setFlashOff();
	}
	/**
	 * The button image's enabled state serves as the on/off indicator.
	 */
	private void setFlashOn(){
		flashTextView.setText(getString(R.string.overlay_fragment_flash_on));
		flashBtnImageView.setEnabled(true);
	}
	public void setFlashOff()
	{
		flashTextView.setText(getString(R.string.overlay_fragment_flash_off));
		flashBtnImageView.setEnabled(false);
	}
	
	/**
	 * INVISIBLE keeps the view's space in the layout. Null views, as before onCreateView, are
	 * skipped.
	 */
	private static void setVisibility(View v, boolean visible){
		if(v != null)
			v.setVisibility((visible ? View.VISIBLE : View.INVISIBLE));
	}
	
}
