/*
 * Shows the information screen and opens the step-by-step tutorial, with a slide-up transition,
 * when its play control is tapped.
 */
package ec.gob.aduana.verificame.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ec.gob.aduana.verificame.R;

public class InformationFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = InformationFragment.class.getSimpleName();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_information, null);

        view.findViewById(R.id.play_tutorial).setOnClickListener(this);

        return view;
    }


    /**
     * Only play_tutorial has this listener, so v is not checked and every click starts the
     * tutorial.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), StepsTutorialActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.child_slide_up, R.anim.parent_slide_up);
    }
}
