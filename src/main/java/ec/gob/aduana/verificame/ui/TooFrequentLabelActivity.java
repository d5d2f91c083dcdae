/*
 * Tells the user that a label was scanned too often, records the scan in the history as such, and
 * lets the user report it once. onCreate takes product and verification identifiers from the local
 * and remote product extras. The report menu item sends them to the reporting screen and waits for
 * a result. A successful result sets a flag that blocks further reports and disables the report
 * item on resume.
 */
package ec.gob.aduana.verificame.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.data.AbstractHistoryItem;
import com.belnovik.ssavp.sclib.data.HistoryManager;
import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.ui.utils.ErrorDialog;
import com.belnovik.ssavp.sclib.ui.utils.UiTheme;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.datatypes.ProductInformation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity, which is used to inform the user, that she scanned a label too frequently.
 */
public class TooFrequentLabelActivity extends AppCompatActivity {
  private static final int REQUEST_REPORT = 0;
  private static final String TAG = TooFrequentLabelActivity.class.getSimpleName();

  private String productID;
  private String submittedProductBarcode;
  private String verificationID;

  /**
   * Set only when the reporting screen returns RESULT_OK, so a cancelled report leaves it false
   * and the user can try again.
   */
  private AtomicBoolean feedbackSent = new AtomicBoolean(false);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_toofrequent_label);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // If Debug mode is set, check for debug data in intent and display it
    String adDebugStr = getIntent().getStringExtra("AUTH_DEBUG_DATA");
    if (Settings.isNsDebugMode() && adDebugStr != null) {
      ErrorDialog
          .createCustomErrorDialog(this, getString(R.string.nsqr_response_debug_popup_title),
              adDebugStr).show();
    }

    // Extract the local code and/or remote information
    LocalProductInfo localProductInformation = (LocalProductInfo) getIntent()
        .getSerializableExtra("LOCAL_PRODUCT_INFORMATION");
    ProductInformation remoteProductInformation = getIntent()
        .getParcelableExtra("REMOTE_PRODUCT_INFORMATION");

    // add local info to the history
    if (localProductInformation != null) {
      productID = localProductInformation.getHrc();
      submittedProductBarcode = localProductInformation.getBarcode();
      // The history entry is stored with no description and a TOO_FREQUENT result, while the
      // identifiers kept in fields are reused later by the report.
      localProductInformation.setDescription(null);
      localProductInformation.setResult(AbstractHistoryItem.Result.TOO_FREQUENT);
      HistoryManager historyManager = new HistoryManager(this, null);
      historyManager.addItem(localProductInformation);
    }

    // Without the remote extra, verificationID stays null and is passed as a null extra to the
    // report. The product fields behave the same way when the local extra is absent.
    if (remoteProductInformation != null) {
      verificationID = remoteProductInformation.getVerificationId();
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.product_info_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Open the report activity to report the product mismatch
   */
  public void reportProductMismatch() {
    // Each instance can only report once
    if (!feedbackSent.get()) {
      initReportActivity();
    }
  }

  /**
   * Passes the too-frequent flow and the three identifiers under the reporting attribute keys.
   * Starting with REQUEST_REPORT lets onActivityResult recognise the outcome.
   */
  private void initReportActivity() {
    Intent i = new Intent(this, ReportingActivity.class);
    i.putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(),
        FlowIdentifier.TOO_FREQUENT.name());
    i.putExtra(ReportingRequestAttributes.PRODUCT_ID.getKey(), productID);
    i.putExtra(ReportingRequestAttributes.VERIFICATION_ID.getKey(), verificationID);
    i.putExtra(ReportingRequestAttributes.SKU_BARCODE.getKey(), submittedProductBarcode);
    startActivityForResult(i, REQUEST_REPORT);
    overridePendingTransition(R.anim.child_slide_down, R.anim.child_slide_up);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes and results are ignored, so the flag changes only after a completed
    // report.
    if (requestCode == REQUEST_REPORT && resultCode == RESULT_OK) {
      // If report activity was succesfully executed, set the flag
      feedbackSent.compareAndSet(false, true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // findViewById may return null for the report action, so the action is disabled only when
    // found. The theme is reapplied on every resume.
    if (findViewById(R.id.action_report) != null) {
      findViewById(R.id.action_report).setEnabled(!feedbackSent.get());
    }
    UiTheme.updateViewTheme(findViewById(R.id.main_layout));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
    overridePendingTransition(0, R.anim.child_slide_down);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      case android.R.id.home:
        // Finishes the Activity
        finish();
        overridePendingTransition(0, R.anim.child_slide_down);
        break;
      case R.id.action_report:
        reportProductMismatch();
        break;
      default:
        // Unhandled items return false so other handlers can take them, while home and report
        // reach the final return true.
        return false;
    }
    return true;
  }
}
