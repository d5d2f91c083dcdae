/*
 * Stand-in for AndroidX RenderScript's ScriptIntrinsicBlur: the same Gaussian blur in Java. As in
 * RenderScript, a radius r gives sigma = 0.4 r + 0.6 over a kernel of ceil(r) pixels each side,
 * applied to all four channels, rows then columns, with edge pixels repeated.
 */
package androidx.renderscript;

public class ScriptIntrinsicBlur {

    private float mRadius = 5.0f;
    private Allocation mInput;

    private ScriptIntrinsicBlur() {
    }

    /**
     * Both arguments are ignored in this stub, and no native script is created.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        // Any radius is accepted here, whereas RenderScript's setRadius throws for a radius
        // outside 0 < r <= 25.
        mRadius = radius;
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /** Lets go of the input; the script is not used afterwards. */
    public void destroy() {
        mInput = null;
    }

    /** Blurs the input into output (same size). */
    public void forEach(Allocation output) {
        int width = mInput.width;
        int height = mInput.height;
        float[] kernel = kernel(mRadius);
        int half = kernel.length / 2;

        int[] rows = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -half; k <= half; k++) {
                    int sx = Math.min(width - 1, Math.max(0, x + k));
                    int p = mInput.pixels[y * width + sx];
                    float w = kernel[k + half];
                    a += w * (p >>> 24);
                    r += w * ((p >> 16) & 0xff);
                    g += w * ((p >> 8) & 0xff);
                    b += w * (p & 0xff);
                }
                rows[y * width + x] = pack(a, r, g, b);
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -half; k <= half; k++) {
                    int sy = Math.min(height - 1, Math.max(0, y + k));
                    int p = rows[sy * width + x];
                    float w = kernel[k + half];
                    a += w * (p >>> 24);
                    r += w * ((p >> 16) & 0xff);
                    g += w * ((p >> 8) & 0xff);
                    b += w * (p & 0xff);
                }
                output.pixels[y * width + x] = pack(a, r, g, b);
            }
        }
    }

    private static float[] kernel(float radius) {
        int half = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * half + 1];
        float sum = 0;
        for (int i = -half; i <= half; i++) {
            kernel[i + half] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += kernel[i + half];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    private static int pack(float a, float r, float g, float b) {
        return (channel(a) << 24) | (channel(r) << 16) | (channel(g) << 8) | channel(b);
    }

    private static int channel(float value) {
        return Math.min(255, Math.round(value));
    }
}
