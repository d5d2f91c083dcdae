/*
 * Shows a whistleblowing screen whose floating button opens the reporting activity with the
 * whistleblowing flow set as its context.
 */
package ec.gob.aduana.verificame.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belnovik.ssavp.sclib.net.protocol.api.reporting.ReportingRequestAttributes;
import com.belnovik.ssavp.sclib.reporting.FlowIdentifier;

import ec.gob.aduana.verificame.R;

public class WhistleBlowingFragment extends Fragment implements View.OnClickListener {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_whistleblowing, null);
    FloatingActionButton reportBtn = (FloatingActionButton) v.findViewById(R.id.report_btn);
    reportBtn.setOnClickListener(this);
    return v;
  }

  @Override
  public void onClick(View view) {
    // Unlike the other report launches, this adds no product or verification identifiers, only the
    // context flow. getActivity must be non-null, so the fragment has to be attached when the
    // button is clicked.
    Intent i = new Intent(getActivity(), ReportingActivity.class);
    i.putExtra(ReportingRequestAttributes.CONTEXT_FLOW.getKey(), FlowIdentifier.WHISTLEBLOWING.name());
    startActivity(i);
    getActivity().overridePendingTransition(R.anim.child_slide_up, R.anim.parent_slide_up);
  }
}
