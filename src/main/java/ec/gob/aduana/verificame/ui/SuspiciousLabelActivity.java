package ec.gob.aduana.verificame.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.data.LocalProductInfo;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;
import com.belnovik.ssavp.sclib.scansession.StepTwoMaterialStatus;
import com.belnovik.ssavp.sclib.statistics.StatsManager;
import com.belnovik.ssavp.sclib.ui.utils.ErrorDialog;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.SmartCheckApplication;
import ec.gob.aduana.verificame.datatypes.ProductInformation;
import ec.gob.aduana.verificame.service.ServerServiceHelper;

/**
 * Activity, which is used to let users choose, if the scanned label is actually genuine or if
 * they want to treat it as fake.
 */
public class SuspiciousLabelActivity extends AppCompatActivity {
  private Button mYesButton;
  private Button mNoButton;

  private StatsManager mStatsManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_suspicious_label);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Initialize the stats manager
    mStatsManager = ((SmartCheckApplication) getApplication()).getStatsManager();

    // If Debug mode is set, check for debug data in intent and display it
    String adDebugStr = getIntent().getStringExtra("AUTH_DEBUG_DATA");
    // The debug payload is shown only when debug mode is on and the intent carries
    // AUTH_DEBUG_DATA.
    if (Settings.isNsDebugMode() && adDebugStr != null) {
      ErrorDialog
          .createCustomErrorDialog(this, getString(R.string.nsqr_response_debug_popup_title),
              adDebugStr).show();
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Before Lollipop the button colours are set explicitly here. From Lollipop on, the layout's
    // own styling applies.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      findViewById(R.id.yes_button).setBackgroundColor(getResources().getColor(R.color.my_accent));
      findViewById(R.id.no_button).setBackgroundColor(getResources().getColor(R.color.red));
    }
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
    if (item.getItemId() == android.R.id.home) {
      finish();
      overridePendingTransition(0, R.anim.child_slide_down);
    }
    return true;
  }

  /**
   * Handler for the user choosing genuine. Records the choice and opens the product info.
   *
   * @param view current view
   */
  public void onGenuineSelected(View view) {
    ProductInformation remoteProductInformation = getIntent()
        .getParcelableExtra("REMOTE_PRODUCT_INFORMATION");

    LocalProductInfo localProductInformation = (LocalProductInfo) getIntent()
        .getSerializableExtra("LOCAL_PRODUCT_INFORMATION");

    onResultSelected(StepTwoMaterialStatus.SUSPICIOUS_USER_CHOSE_GENUINE,
        ProductInfoActivity.class, FlowIdentifier.valueOf(FlowIdentifier.SUSPICIOUS_GENUINE.name()));
  }

  /**
   * Handler for the user choosing fake. Records the choice and opens the fake label screen.
   *
   * @param view current view
   */
  public void onFakeSelected(View view) {
    onResultSelected(StepTwoMaterialStatus.SUSPICIOUS_USER_CHOSE_FAKE,
        FakeLabelActivity.class,
        FlowIdentifier.SUSPICIOUS_FALSE);
  }

  /**
   * Records the user's choice under "step2.material.status" and saves the session stats before
   * leaving the verification flow. It then opens the target activity with the context flow and
   * both product extras.
   */
  private void onResultSelected(StepTwoMaterialStatus step2MaterialStatus,
      Class launchedActivity, FlowIdentifier contextFlow) {
    mStatsManager.getScanSessionStats()
        .putStats("step2.material.status", step2MaterialStatus.getName());

    // Save the session stats as we are now about to leave the verification process
    mStatsManager.saveScanSessionStats();

    // Call the target Activity
    Intent i = new Intent(SuspiciousLabelActivity.this, launchedActivity);
    // The flow travels as its enum name in a String extra under the CONTEXT_FLOW key.
    i.putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), contextFlow.name());
    // Forward the Remote Product Information
    ProductInformation remoteProductInformation = getIntent()
        .getParcelableExtra("REMOTE_PRODUCT_INFORMATION");
    // Both product extras are passed on unchanged. If one is missing, it is forwarded as null.
    i.putExtra("REMOTE_PRODUCT_INFORMATION", remoteProductInformation);
    // Forward the Local Product Information
    i.putExtra("LOCAL_PRODUCT_INFORMATION",
        getIntent().getSerializableExtra("LOCAL_PRODUCT_INFORMATION"));
    startActivity(i);
    overridePendingTransition(R.anim.child_slide_up, R.anim.parent_slide_up);
    // Finishing after startActivity means back from the target screen skips this one.
    finish();
  }

  /**
   * The server service is stopped every time this screen leaves view, including after a choice
   * finishes it.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Stop the server service
    ServerServiceHelper.stopService(this);
  }

}
