package ec.gob.aduana.verificame;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowNativeBitmap;

/**
 * The device's drawing of a bitmap through a matrix, which Robolectric's legacy graphics only
 * record: Bitmap.createBitmap with a matrix (a rotation, as the camera host and the OCR step use)
 * gives a bitmap of the mapped bounds holding the source pixels moved by the matrix (nearest
 * pixel), as a device does.
 */
@Implements(value = Bitmap.class, shadowPicker = HostBitmap.Picker.class)
public class HostBitmap extends ShadowLegacyBitmap {

    /** Native graphics (the runner's screenshots) draw for real: Robolectric's own shadow there. */
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(HostBitmap.class, ShadowNativeBitmap.class);
        }
    }

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        if (m == null || m.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
        }
        RectF bounds = new RectF(0, 0, width, height);
        m.mapRect(bounds);
        int outWidth = Math.round(bounds.width());
        int outHeight = Math.round(bounds.height());
        Matrix inverse = new Matrix();
        m.invert(inverse);
        float[] v = new float[9];
        inverse.getValues(v);
        int[] in = new int[width * height];
        source.getPixels(in, 0, width, x, y, width, height);
        int[] out = new int[outWidth * outHeight];
        for (int j = 0; j < outHeight; j++) {
            for (int i = 0; i < outWidth; i++) {
                float px = i + 0.5f + bounds.left;
                float py = j + 0.5f + bounds.top;
                int sx = (int) Math.floor(v[0] * px + v[1] * py + v[2]);
                int sy = (int) Math.floor(v[3] * px + v[4] * py + v[5]);
                if (sx >= 0 && sy >= 0 && sx < width && sy < height) {
                    out[j * outWidth + i] = in[sy * width + sx];
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, outWidth, 0, 0, outWidth, outHeight);
        return result;
    }
}
