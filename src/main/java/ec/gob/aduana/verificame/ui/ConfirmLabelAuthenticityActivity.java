/*
 * Asks the user to decide whether a label flagged as suspicious is genuine or fake. Either button
 * records that choice in the scan session statistics, saves them, returns a result code to the
 * calling activity and closes the screen. Back and the toolbar up arrow instead return RESULT_OK
 * and record nothing. While the screen is open a colour-shift animation plays, an optional debug
 * popup can appear, and the server service is stopped whenever the activity stops.
 */
package ec.gob.aduana.verificame.ui;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.scansession.StepTwoMaterialStatus;
import com.belnovik.ssavp.sclib.statistics.StatsManager;
import com.belnovik.ssavp.sclib.ui.utils.ErrorDialog;

import ec.gob.aduana.verificame.R;
import ec.gob.aduana.verificame.SmartCheckApplication;
import ec.gob.aduana.verificame.service.ServerServiceHelper;
import ec.gob.aduana.verificame.ui.utils.Result;

public class ConfirmLabelAuthenticityActivity extends AppCompatActivity {

    private StatsManager mStatsManager;

    private Button confirmGenuineButton, confirmFakeButton;
    private ImageView colorShiftHolder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirmation_label);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mStatsManager = ((SmartCheckApplication)getApplication()).getStatsManager();

        Intent intent = getIntent();
        String debugData = intent.getStringExtra("AUTH_DEBUG_DATA");
        // The debug popup appears only when debug mode is on and the caller actually passed the
        // AUTH_DEBUG_DATA extra.
        if (Settings.isNsDebugMode() && debugData != null) {
            ErrorDialog.createCustomErrorDialog(this, getString(R.string.nsqr_response_debug_popup_title), debugData).show();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        confirmGenuineButton = findViewById(R.id.confirmGenuine);
        confirmFakeButton = findViewById(R.id.confirmFake);

        // Below Lollipop the button backgrounds are set explicitly to the accent and red colours.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            confirmGenuineButton.setBackgroundColor(getResources().getColor(R.color.my_accent));
            confirmFakeButton.setBackgroundColor(getResources().getColor(R.color.red));
        }

        confirmGenuineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmGenuine();
            }
        });

        confirmFakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmFake();
            }
        });


        colorShiftHolder = (ImageView) findViewById(R.id.imageColorShiftHolder);
        colorShiftHolder.setImageResource(R.drawable.colorshift_animation);
        // The cast is guarded so the animation is started only when the resource inflates to an
        // AnimationDrawable; any other drawable is shown as a still image.
        if (colorShiftHolder.getDrawable() instanceof android.graphics.drawable.AnimationDrawable) {
            final AnimationDrawable animationDrawable = (AnimationDrawable) colorShiftHolder.getDrawable();
            animationDrawable.start();
        }
    }

    private void confirmGenuine() {
        // The choice is stored under the step2.material.status key and saved at once, before the
        // activity finishes and returns to the caller.
        mStatsManager.getScanSessionStats().putStats("step2.material.status", StepTwoMaterialStatus.SUSPICIOUS_USER_CHOSE_GENUINE.getName());
        mStatsManager.saveScanSessionStats();

        Intent returnIntent = new Intent();
        // The returned intent carries no extras, so the caller can tell the user's decision only
        // from the result code.
        setResult(Result.RESULT_GENUINE, returnIntent);
        finish();
    }

    private void confirmFake() {
        mStatsManager.getScanSessionStats().putStats("step2.material.status", StepTwoMaterialStatus.SUSPICIOUS_USER_CHOSE_FAKE.getName());
        mStatsManager.saveScanSessionStats();

        Intent returnIntent = new Intent();
        setResult(Result.RESULT_FAKE, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        // Going back returns RESULT_OK and writes no statistics, so leaving the screen this way
        // records no decision.
        setResult(RESULT_OK, returnIntent);
        overridePendingTransition(0, R.anim.child_slide_down);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        // The toolbar up arrow returns the same result as the back button, but here the exit
        // animation is applied after finish().
        if (id == android.R.id.home) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(0, R.anim.child_slide_down);
        }

        // Every menu item is reported as handled, including ids not checked above.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The service is stopped on every stop, including after a choice finishes the activity.
        ServerServiceHelper.stopService(this);
    }
}
