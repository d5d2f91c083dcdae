/*
 * Shows an incident number passed in the INCIDENT_NUMBER extra, both on its own and inserted into
 * an HTML help text whose links can be tapped. Leaving by back or by the up arrow plays a
 * slide-down exit.
 */
package ec.gob.aduana.verificame.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ec.gob.aduana.verificame.R;

public class TicketActivity extends AppCompatActivity {
	public static final String TAG = TicketActivity.class.getSimpleName();

	public static final String INCIDENT_NUMBER = "INCIDENT_NUMBER";

	private TextView incidentNumberTextView;
    private TextView moreInfoTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		incidentNumberTextView = (TextView) findViewById(R.id.incidentNumber_txt);

		String incidentNumber = getIntent().getStringExtra(INCIDENT_NUMBER);
		incidentNumberTextView.setText(incidentNumber);

        // The string resource is a format pattern with a placeholder for the incident number. Its
        // HTML is parsed below, and LinkMovementMethod makes the resulting links respond to taps.
        String moreInfoStr = String.format(getString(R.string.ticket_activity_more_info), incidentNumber);

        moreInfoTextView = (TextView) findViewById(R.id.moreInfo_txt);
        moreInfoTextView.setText(Html.fromHtml(moreInfoStr));
        moreInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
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
				return true;
			default:
				// Returning false lets other menu handlers process any item other than home.
				return false;
		}

	}
}
