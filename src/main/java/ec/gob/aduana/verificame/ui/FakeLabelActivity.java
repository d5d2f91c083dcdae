/*
 * Shows the result for a product judged fake and lets the user report a mismatch. On creation it
 * copies identifiers from the intent extras and stores the local product info in history with a
 * FAKE result. The report menu item opens a single-choice dialog. Submitting it sends the chosen
 * reason as user feedback together with the verification id, and sets a flag that stops the dialog
 * from opening again.
 */
package ec.gob.aduana.verificame.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.connectivity.ConnectivityHelper;
import com.belnovik.ssavp.sclib.data.AbstractHistoryItem;
import com.belnovik.ssavp.sclib.data.HistoryManager;
import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.ui.utils.ErrorDialog;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.datatypes.ProductInformation;
import ec.gob.aduana.verificame.service.ServerServiceHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class FakeLabelActivity extends AppCompatActivity {

    private static final String TAG = FakeLabelActivity.class.getSimpleName();
    private static final int REQUEST_REPORT = 0;

    private Button reportButton;

    private FlowIdentifier incomingFlowIdentifier = null;


    private String productID;
    private String verificationID;
    private String submittedProductBarcode;
    /**
     * Set only after a submission, so later taps on the report item open no dialog for the rest of
     * this activity instance.
     */
    private AtomicBoolean feedbackSent = new AtomicBoolean(false);
    /**
     * Zero-based index of the reason picked in the dialog; sendFeedback sends it shifted by one.
     */
    private int selectedReasonID = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fake_label);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String debugData = intent.getStringExtra("AUTH_DEBUG_DATA");
        if (Settings.isNsDebugMode() && debugData != null) {
            ErrorDialog.createCustomErrorDialog(this, getString(R.string.nsqr_response_debug_popup_title), debugData).show();
        }

        // Both extras are optional; a missing one leaves the matching ids null.
        LocalProductInfo localProductInfo = (LocalProductInfo) getIntent().getSerializableExtra("LOCAL_PRODUCT_INFORMATION");
        ProductInformation remoteProductInfo = getIntent().getParcelableExtra("REMOTE_PRODUCT_INFORMATION");

        if (localProductInfo != null) {
            productID = localProductInfo.getHrc();
            submittedProductBarcode = localProductInfo.getBarcode();

            //We don't want to store the description
            localProductInfo.setDescription(null);
            // The item is marked FAKE before it is saved, so history shows it as fake. This runs
            // on every creation of the activity.
            localProductInfo.setResult(AbstractHistoryItem.Result.FAKE);

            HistoryManager historyManager = new HistoryManager(this, null);
            historyManager.addItem(localProductInfo);
        }

        if (remoteProductInfo != null) {
            // This id is the one sent with the feedback; without remote info, null is passed to
            // sendUserFeedback.
            verificationID = remoteProductInfo.getVerificationId();
        }

        // The flow identifier is parsed from the string stored under the reporting CONTEXT_FLOW
        // key.
        incomingFlowIdentifier = FlowIdentifier.valueOf(getIntent().getStringExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey()));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void reportProductMismatch() {
        // After a submission the method does nothing.
        if (!feedbackSent.get()) {
            Resources res = getResources();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            String[] productTypes = res.getStringArray(R.array.mismatch_popup_choices);

            alertDialog.setTitle(res.getString(R.string.mismatch_popup_title))
                    .setSingleChoiceItems(productTypes, -1, ((dialog, which) -> {
                        selectedReasonID = which;

                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }))

                    .setPositiveButton(res.getString(R.string.mismatch_popup_submit), (dialog, which) -> {
                        sendFeedback(selectedReasonID);
                        Toast myToast = Toast.makeText(
                                this,
                                R.string.user_toasts_thank_you_message,
                                Toast.LENGTH_LONG);
                        // Text toasts have no view of their own from API 30 on.
                        View view = myToast.getView();
                        View text = view == null ? null : view.findViewById(android.R.id.message);
                        if (null != text) {
                            text.setPadding(20, 20, 20, 20);
                        }
                        myToast.show();
                        // The flag is set even when sendFeedback found no connection and sent
                        // nothing, so the report cannot be retried from this screen.
                        feedbackSent.set(true);
                    });

            AlertDialog ad = alertDialog.create();
            // The dialog is shown before the submit button is disabled, since getButton returns
            // the button only once the dialog exists; it stays disabled until a reason is tapped.
            ad.show();

            // Submitting is only possible once a reason has been chosen
            ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    public void sendFeedback(int selectedReasonID) {
        if (ConnectivityHelper.isInternetAvailable(this)) {
            // With the third reason picked (which = 2), the value sent is "3". Without internet
            // access nothing is sent and nothing is queued.
            ServerServiceHelper.sendUserFeedback(this, verificationID, true, Integer.toString(selectedReasonID + 1));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The slide-down exit animation is applied after the activity finishes.
        overridePendingTransition(0, R.anim.child_slide_down);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.product_info_menu, menu);

        // The inflated menu provides the report action that onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, R.anim.child_slide_down);
        } else if (id == R.id.action_report) {
            reportProductMismatch();
        }

        // Every item is reported as handled, whether or not it matched.
        return true;
    }
}
