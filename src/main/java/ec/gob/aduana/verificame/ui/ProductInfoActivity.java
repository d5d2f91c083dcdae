package ec.gob.aduana.verificame.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.connectivity.ConnectivityHelper;
import com.belnovik.ssavp.sclib.data.HistoryManager;
import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.ui.utils.ErrorDialog;
import com.belnovik.ssavp.sclib.ui.utils.UiTheme;
import com.belnovik.ssavp.sclib.ui.widget.InfoProductArrayAdapter;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.datatypes.ProductInformation;
import ec.gob.aduana.verificame.service.ServerServiceHelper;
import ec.gob.aduana.verificame.ui.widget.ProductDetailItem;

import java.util.concurrent.atomic.AtomicBoolean;

public class ProductInfoActivity extends AppCompatActivity{

    public static final String TAG = ProductInfoActivity.class.getSimpleName();

    /**
     * Request code used for a report
     */
    private static final int REQUEST_REPORT = 0;

    private boolean mIsOnline = false;

    private Dialog mDialog;

    // Popup options
    private int selectedReasonID = 0;

    //flowIdentifier identifying the flow that branched off to this activity.
    private FlowIdentifier incomingFlowIdentifier = null;

    // This boolean flag indicates that the feedback has been sent. From now on
    // the feedback button should be disabled as no other feedback can be sent.
    private AtomicBoolean feedbackSent = new AtomicBoolean( false );
    private ListView mListview = null;

    // The verification ID of this product. To be used in case of feedback.
    private String productVerificationID;
    private String productID;
    // Submitted barcode.
    private String submittedProductBarcode;


    /**
     * Initializes the layout.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_product_info );
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        mListview = (ListView)findViewById( R.id.productInfoListView );
        // Extract the product information object from the intent.
        ProductInformation productInfo = (ProductInformation)this.getIntent().getParcelableExtra(
                "REMOTE_PRODUCT_INFORMATION" );
        // This extra may be null. Its presence decides both the history entry below and
        // isReportingEnabled.
        LocalProductInfo localProductInformation = (LocalProductInfo)this.getIntent().getSerializableExtra(
                "LOCAL_PRODUCT_INFORMATION" );

        // Update the view with the product information.
        productVerificationID = productInfo.getVerificationId();
        productID = productInfo.getProductId();
        // incomingFlowIdentifier is assigned inside the argument list, so it is set before parsing
        // uses it. FlowIdentifier.valueOf throws if the flow extra is missing or names no
        // constant.
        updateView( ProductDetailItem.parseProductInformationToProductDetailItemList( this, productInfo,
                incomingFlowIdentifier = FlowIdentifier.valueOf( getIntent().getStringExtra(
                        ReportingRequestAttributes.CONTEXT_FLOW.getKey() ) ) ) );

        String debugData = getIntent().getStringExtra( "AUTH_DEBUG_DATA" );
        if( Settings.isNsDebugMode() && debugData != null ){
            ErrorDialog.createCustomErrorDialog( ProductInfoActivity.this, getString( R.string
                    .nsqr_response_debug_popup_title ), debugData ).show();
        }
        // only add to history if the local product information is not null.
        if( localProductInformation != null ){
            submittedProductBarcode = localProductInformation.getBarcode();
            // The stored history result comes from the flow, not from the product information.
            localProductInformation.setResult( incomingFlowIdentifier.getMatchingResultCode() );
            HistoryManager manager = new HistoryManager( this, null );
            manager.addItem( localProductInformation );
        }

        // Sets up the ActionBar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
    }

    /**
     * Shows the mismatch "report" popup.
     */
    public void reportProductMismatch(){
        // The mismatch popup can only be opened until feedback has been marked sent.
        if( !this.feedbackSent.get() ){
            Resources resources = getResources();

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder( this );
            final String[] choiceItems = resources.getStringArray( R.array.mismatch_popup_choices );
            AlertDialog pop_up = alertBuilder.setTitle( resources.getString( R.string.mismatch_popup_title ) )
                    .setSingleChoiceItems( choiceItems, -1, ( dialog, which ) -> {
                        ProductInfoActivity.this.selectedReasonID = which;
                        //enable the submit button
                        ( (AlertDialog)dialog ).getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( true );
                    } )
                    .setPositiveButton( resources.getString( R.string.mismatch_popup_submit ),
                            ( dialog, whichButton ) -> {
                                ProductInfoActivity.this.sendFeedback( selectedReasonID );
                                Toast toast = Toast.makeText( ProductInfoActivity.this, R.string
                                        .user_toasts_thank_you_message, Toast.LENGTH_LONG );
                                // Add padding around the toast message. Text toasts have no
                                // view of their own from API 30 on.
                                View view = toast.getView() == null ? null : toast.getView().findViewById( android.R.id.message );
                                if( view != null )
                                    view.setPadding( 20, 20, 20, 20 );
                                toast.show();
                                // feedbackSent is set even when sendFeedback sent nothing for lack
                                // of Internet, so the report option is not offered again.
                                ProductInfoActivity.this.feedbackSent.set( true );
                            } )
                    .create();
            pop_up.show(); // we need to show the pop-up BEFORE setting the submit button disabled
            pop_up.getButton( AlertDialog.BUTTON_POSITIVE ).setEnabled( false );
        }
    }

    /**
     * Convenience wrapper for feedback to the server.
     *
     * @param reasonID The reason identifier why the user thinks it is a mismatch.
     */
    public void sendFeedback( int reasonID ){
        // Only send feedback if there is Internet.
        if( ConnectivityHelper.isInternetAvailable( this ) ){
            // Add one to reasonID, since android uses zero indexed indexes, and not one indexed indexes
            ServerServiceHelper.sendUserFeedback( this, productVerificationID, true, Integer.toString( reasonID + 1 ) );
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ){
        if( requestCode == REQUEST_REPORT ){
            if( resultCode == RESULT_OK ){
                // compareAndSet only moves the flag from false to true, never back.
                this.feedbackSent.compareAndSet( false, true );
            }
        }
    }

    public void updateView( ProductDetailItem detailItems[] ){
        InfoProductArrayAdapter adapter;

        adapter = new InfoProductArrayAdapter( this,
                android.R.layout.simple_list_item_1,
                detailItems,
                getIncomingFlowIdentifier(),
                isReportingEnabled(),
                v -> reportProductMismatch() );
        mListview.setAdapter( adapter );
        adapter.notifyDataSetChanged();
    }

    private FlowIdentifier getIncomingFlowIdentifier(){
        // The fallback only applies while incomingFlowIdentifier is still null, before onCreate
        // assigns it.
        return incomingFlowIdentifier == null ? FlowIdentifier.GENUINE_PRODUCT : incomingFlowIdentifier;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Update the report menu item and button according to the feedback state.
        if( findViewById( R.id.action_report ) != null )
            findViewById( R.id.action_report ).setEnabled( !this.feedbackSent.get() );
        // The report button and text are shown only for the NOT_AUTHENTICATED flow or a flow whose
        // name contains the SKU mismatch suffix, and only while no feedback has been sent.
        if( incomingFlowIdentifier.equals( FlowIdentifier.NOT_AUTHENTICATED )
                || incomingFlowIdentifier.name().contains( FlowIdentifier.getSKUMismatchSuffix() ) ){
            Button reportBtn = (Button)findViewById( R.id.report_btn );
            TextView reportTxt = (TextView)findViewById( R.id.action_report_txt );

            if( reportBtn != null ){
                reportBtn.setVisibility( this.feedbackSent.get() ? View.GONE : View.VISIBLE );
                reportBtn.setOnClickListener( v -> reportProductMismatch() );
            }
            if( reportTxt != null )
                reportTxt.setVisibility( this.feedbackSent.get() ? View.GONE : View.VISIBLE );
        }

        // Update the theme.
        UiTheme.updateViewTheme( findViewById( R.id.main_layout ) );
    }

    /**
     * Closes this activity with the slide-down animation.
     */
    @Override
    public void onBackPressed(){
        // The slide-down transition is set after finish, which is when it takes effect for the
        // closing activity.
        super.onBackPressed();
        dismissDialogs();
        finish();
        overridePendingTransition( 0, R.anim.child_slide_down );
    }

    private void dismissDialogs(){
        // Hide any potential dialog, when going back.
        if( mDialog != null ){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ){
        // The report menu appears only when local product information was passed in.
        if( isReportingEnabled() ){
            getMenuInflater().inflate( R.menu.product_info_menu, menu );
        }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
        super.onOptionsItemSelected( item );

        switch( item.getItemId() ){
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                overridePendingTransition( 0, R.anim.child_slide_down );
                break;
            case R.id.action_report:
                reportProductMismatch();
                break;
        }
        return true;
    }

    private boolean isReportingEnabled(){
        // This reads the intent extra again on every call instead of keeping the value from
        // onCreate.
        return ( ( (LocalProductInfo)this.getIntent().getSerializableExtra( "LOCAL_PRODUCT_INFORMATION" ) ) != null );
    }
}
