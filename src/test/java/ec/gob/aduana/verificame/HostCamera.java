package ec.gob.aduana.verificame;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;

/**
 * The device's camera on the Robolectric host: Robolectric's camera, with the preview sizes and
 * flash modes of a phone's back camera (AppHost lists it as the device's camera 0), remembered
 * when opened so that the host can deliver preview frames to it.
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    private static Camera lastOpened;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        ShadowParameters shadowParameters = Shadow.extract(parameters);
        shadowParameters.addSupportedPreviewSize(1280, 720);
        shadowParameters.addSupportedPreviewSize(640, 480);
        shadowParameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        shadowParameters.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(parameters);
        lastOpened = camera;
        return camera;
    }

    /** The camera opened last, or null when none is open. */
    public static Camera opened() {
        return lastOpened == null || Shadow.<ShadowCamera>extract(lastOpened).isReleased() ? null : lastOpened;
    }
}
