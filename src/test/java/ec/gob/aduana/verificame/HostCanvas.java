package ec.gob.aduana.verificame;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNativeCanvas;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's Canvas.drawColor, which Robolectric's legacy graphics only record: it fills the
 * canvas's bitmap with the colour (the app draws only opaque colours this way, e.g. the OCR step's
 * background).
 */
@Implements(value = Canvas.class, shadowPicker = HostCanvas.Picker.class)
public class HostCanvas extends ShadowLegacyCanvas {

    /** Native graphics (the runner's screenshots) draw for real: Robolectric's own shadow there. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(HostCanvas.class, ShadowNativeCanvas.class);
        }
    }

    @Implementation
    protected void drawColor(int color) {
        super.drawColor(color);
        Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
        if (target != null) {
            target.eraseColor(color);
        }
    }
}
