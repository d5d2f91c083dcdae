package ec.gob.aduana.verificame.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ec.gob.aduana.verificame.R;

/**
 * Fills the camera area when the camera permission is not granted.
 */
public class CameraNotAllowedFragment extends Fragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_not_allowed, container, false);
    }
}
