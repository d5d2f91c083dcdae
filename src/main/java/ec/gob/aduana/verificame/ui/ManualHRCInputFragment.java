package ec.gob.aduana.verificame.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.ui.utils.HRCInputValidator;

/**
 * This class presents an input field for the user to enter an HRC and a button to continue.
 */
public class ManualHRCInputFragment extends Fragment{

    public static final String TAG = ManualHRCInputFragment.class.getSimpleName();

    // The EditText field where the user enters the HRC of the product that needs to be verified.
    private EditText hrcInputText;
    // The button that continues to the verification step
    private Button checkHRCBtn;
    // Saved Valid HRC
    private String lastValidHRC;
    // A black overlay shown on top of the HRC and search button to emulate greying out the HRC and search button.
    private View blackOverlay;
    private HRCInputValidator.HRCInputListener inputListener;

    /**
     * The validator is attached to the EditText as a text watcher, so it reports valid or wrong
     * input on every edit. The null checks cover callbacks that arrive without a button.
     */
    private final HRCInputValidator inputValidator = new HRCInputValidator( new HRCInputValidator
            .HRCInputListener() {
        @Override
        public void onValidHRCEntered( String hrc ){
            if( checkHRCBtn != null ){
                // lastValidHRC keeps the last valid input even after later wrong edits. The
                // disabled button stops that stale value from being submitted.
                lastValidHRC = hrc;
                checkHRCBtn.setEnabled( true );
                //setting background color is being deprecated in newer platform versions.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
                    checkHRCBtn.setBackgroundColor( getResources().getColor( R.color.orange ) );
                }
            }
        }

        @Override
        public void onWrongHRCEntered( String hrc ){
            if( checkHRCBtn != null ){
                checkHRCBtn.setEnabled( false );
                //setting background color is being deprecated in newer platform versions.
                if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ){
                    checkHRCBtn.setBackgroundColor( getResources().getColor( R.color.grey ) );
                }
            }
        }
    } );

    /**
     * Shows the black overlay on top of this fragment's view.
     */
    protected void fadeView(){
        // blackOverlay is set in onCreateView, so this must not be called before the view exists.
        blackOverlay.setVisibility( View.VISIBLE );
    }

    /**
     * Sets the listener for this Fragment
     *
     * @param listener the listener notified when the check button is pressed
     * @return this fragment
     */
    public ManualHRCInputFragment setHRCInputListener( HRCInputValidator.HRCInputListener listener ){
        // Returns this so the call can be chained at construction. The listener must be set before
        // the check button is pressed.
        this.inputListener = listener;
        return this;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        View result = inflater.inflate( R.layout.fragment_manual_hrcinput, container, false );
        hrcInputText = result.findViewById( R.id.hrc_input_text );
        hrcInputText.addTextChangedListener( inputValidator );
        //button is enabled when a valid HRC is entered.
        checkHRCBtn = result.findViewById( R.id.hrc_check_btn );
        // The button is only enabled after a valid HRC, so lastValidHRC is not null when this
        // fires.
        checkHRCBtn.setOnClickListener( view -> inputListener.onValidHRCEntered( lastValidHRC ) );
        blackOverlay = result.findViewById( R.id.hrc_input_overlay );

        return result;
    }

    @Override
    public void onDestroyView(){
        //hide the soft keyboard again before leaving the fragment.
        InputMethodManager manager = (InputMethodManager)getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
        // The window token is taken from this fragment's view before the super call tears it down.
        manager.hideSoftInputFromWindow( getView().getWindowToken(), 0 );
        super.onDestroyView();
    }
}
