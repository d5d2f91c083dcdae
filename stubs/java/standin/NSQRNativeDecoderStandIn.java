/*
 * Stand-in for the native NS-QR decoder "nsqrNativeDecoder"
 * (com.lorriria.gssd.ssavp.nsqr.decoder.engine.NSQRNativeDecoder, reached through the JNI shim
 * stubs/native/nsqrNativeDecoder.c).
 *
 * Done with ZXing: decode finds and decodes the QR inside the region of interest of the luminance
 * image and keeps its text, size in modules and error-correction level (L, M, Q or H). It measures
 * the module size in pixels (finder-centre distance over the modules between them) and a
 * blurriness: the median width in pixels over which the luminance steps across module edges,
 * as a percentage of the module size (a sharp edge spans 1 pixel, so 8-pixel modules give 12.5),
 * taken over the modules the QRMask selects (inclusive module bounds; a negative bound means the
 * symbol's edge). Failure bits: 2 when modules are under MIN_MODULE_SIZE pixels, 4 when the
 * blurriness is above maxBlurriness. Between startRecordingBestNSQRResult() and the getters the
 * best decode (fewest failure bits, then least blur) is kept.
 *
 * Not done: the maker's NS data (its secret reading of the printed pattern) has no served
 * equivalent; the NS data returned here is a plain stand-in value, the SHA-256 of the decoded
 * text's UTF-8 bytes.
 *
 * Getters: getQRText, getCodeSize, getErrorCorrectionLevel and getNSFailureCausesBitSet describe
 * the best record (NSQRDecoderEngine builds the best result from them); getNsData and
 * getNSQuality describe the last decode.
 */
package standin;

import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;
import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality;
import com.lorriria.gssd.ssavp.nsqr.api.mask.QRMask;
import com.lorriria.gssd.ssavp.nsqr.decoder.internal.NSQualityImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public final class NSQRNativeDecoderStandIn {

    /** Smallest module, in pixels, the NS reading accepts. */
    private static final int MIN_MODULE_SIZE = 4;
    private static final int MODULES_TOO_SMALL = 2;
    private static final int TOO_BLUR = 4;

    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /** One decoded QR. */
    private static final class Record {
        final String text;
        final int codeSize;
        final String errorCorrectionLevel;
        final byte[] nsData;
        final int failureBits;
        final NSQuality quality;

        Record(String text, int codeSize, String errorCorrectionLevel, byte[] nsData, int failureBits, NSQuality quality) {
            this.text = text;
            this.codeSize = codeSize;
            this.errorCorrectionLevel = errorCorrectionLevel;
            this.nsData = nsData;
            this.failureBits = failureBits;
            this.quality = quality;
        }

        boolean isBetterThan(Record other) {
            int bits = Integer.bitCount(failureBits);
            int otherBits = Integer.bitCount(other.failureBits);
            return bits != otherBits ? bits < otherBits : quality.getBlurriness() < other.quality.getBlurriness();
        }
    }

    private static Record last;
    private static Record best;

    private NSQRNativeDecoderStandIn() {
    }

    public static void initDecoder() {
        last = null;
        best = null;
    }

    public static void releaseDecoder() {
        last = null;
        best = null;
    }

    public static String decode(byte[] luminance, int width, int height, OrientedRect roi, QRMask mask, float maxBlurriness) {
        last = null;
        int left = Math.max(0, roi.getX());
        int top = Math.max(0, roi.getY());
        int right = Math.min(width, roi.getX() + roi.getWidth());
        int bottom = Math.min(height, roi.getY() + roi.getHeight());
        if (right <= left || bottom <= top) {
            return null;
        }
        DetectorResult detected;
        DecoderResult decoded;
        try {
            detected = new Detector(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    luminance, width, height, left, top, right - left, bottom - top, false)).getBlackMatrix()).detect(HINTS);
            decoded = new Decoder().decode(detected.getBits(), HINTS);
        } catch (ReaderException e) {
            return null;
        }
        ResultPoint[] points = detected.getPoints();
        if (decoded.getOther() instanceof QRCodeDecoderMetaData) {
            ((QRCodeDecoderMetaData) decoded.getOther()).applyMirroredCorrection(points);
        }
        int modules = detected.getBits().getHeight();
        // ZXing's order: bottom-left, top-left, top-right finder centres, in the region's pixels
        float[] bl = {points[0].getX() + left, points[0].getY() + top};
        float[] tl = {points[1].getX() + left, points[1].getY() + top};
        float[] tr = {points[2].getX() + left, points[2].getY() + top};
        float moduleSize = (ResultPoint.distance(points[1], points[2])
                + ResultPoint.distance(points[1], points[0])) / 2 / (modules - 7);
        float blurriness = blurriness(luminance, width, height, maskedArea(mask, modules, bl, tl, tr), moduleSize);

        int failureBits = 0;
        if (moduleSize < MIN_MODULE_SIZE) {
            failureBits |= MODULES_TOO_SMALL;
        }
        if (blurriness > maxBlurriness) {
            failureBits |= TOO_BLUR;
        }
        last = new Record(decoded.getText(), modules, decoded.getECLevel(), sha256(decoded.getText()), failureBits,
                new NSQualityImpl(blurriness, Math.round(moduleSize)));
        if (best == null || last.isBetterThan(best)) {
            best = last;
        }
        return last.text;
    }

    public static void startRecordingBestNSQRResult() {
        best = null;
    }

    public static String getQRText() {
        return best == null ? null : best.text;
    }

    public static byte[] getNsData() {
        return last == null ? null : last.nsData;
    }

    public static int getCodeSize() {
        return best == null ? 0 : best.codeSize;
    }

    public static String getErrorCorrectionLevel() {
        return best == null ? null : best.errorCorrectionLevel;
    }

    public static NSQuality getNSQuality() {
        return last == null ? null : last.quality;
    }

    public static int getNSFailureCausesBitSet() {
        return best == null ? 0 : best.failureBits;
    }

    public static byte[] getNsDataOfBestNSQRResult() {
        return best == null ? null : best.nsData;
    }

    public static NSQuality getNsQualityOfBestNSQRResult() {
        return best == null ? null : best.quality;
    }

    /**
     * Pixel box {left, top, right, bottom} (clamped later) of the modules the mask selects, found
     * through the finder centres, which sit 3.5 modules inside the symbol's edges.
     */
    private static int[] maskedArea(QRMask mask, int modules, float[] bl, float[] tl, float[] tr) {
        float[] columns = {mask.getInclusiveLeft() < 0 ? 0 : mask.getInclusiveLeft(),
                mask.getInclusiveRight() < 0 ? modules : mask.getInclusiveRight() + 1};
        float[] rows = {mask.getInclusiveTop() < 0 ? 0 : mask.getInclusiveTop(),
                mask.getInclusiveBottom() < 0 ? modules : mask.getInclusiveBottom() + 1};
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (float column : columns) {
            for (float row : rows) {
                float u = (column - 3.5f) / (modules - 7);
                float v = (row - 3.5f) / (modules - 7);
                int x = Math.round(tl[0] + u * (tr[0] - tl[0]) + v * (bl[0] - tl[0]));
                int y = Math.round(tl[1] + u * (tr[1] - tl[1]) + v * (bl[1] - tl[1]));
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        return box;
    }

    /**
     * Median edge width over module size, in percent. At each crossing of the mid grey between two
     * neighbouring pixels along a row or a column, the edge width is the contrast (dark and light
     * means) over the steepest one-pixel step within half a module.
     */
    private static float blurriness(byte[] luminance, int width, int height, int[] box, float moduleSize) {
        int left = Math.max(0, box[0]);
        int top = Math.max(0, box[1]);
        int right = Math.min(width - 1, box[2]);
        int bottom = Math.min(height - 1, box[3]);
        long sum = 0;
        int count = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                sum += luminance[y * width + x] & 0xff;
                count++;
            }
        }
        if (count == 0) {
            return 100;
        }
        float mean = (float) sum / count;
        long darkSum = 0, lightSum = 0;
        int dark = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int value = luminance[y * width + x] & 0xff;
                if (value < mean) {
                    darkSum += value;
                    dark++;
                } else {
                    lightSum += value;
                }
            }
        }
        if (dark == 0 || dark == count) {
            return 100;
        }
        float darkMean = (float) darkSum / dark;
        float contrast = (float) lightSum / (count - dark) - darkMean;
        float mid = darkMean + contrast / 2;
        int reach = Math.max(1, Math.round(moduleSize / 2));

        float[] widths = new float[16];
        int n = 0;
        for (int pass = 0; pass < 2; pass++) {
            // pass 0 walks the rows, pass 1 the columns
            int lines = pass == 0 ? bottom - top + 1 : right - left + 1;
            int length = pass == 0 ? right - left + 1 : bottom - top + 1;
            for (int line = 0; line < lines; line++) {
                for (int i = 0; i + 1 < length; i++) {
                    float a = value(luminance, width, left, top, pass, line, i) - mid;
                    float b = value(luminance, width, left, top, pass, line, i + 1) - mid;
                    if ((a < 0) == (b < 0)) {
                        continue;
                    }
                    int steepest = 0;
                    for (int k = Math.max(0, i - reach); k <= Math.min(length - 2, i + reach); k++) {
                        steepest = Math.max(steepest, Math.abs(value(luminance, width, left, top, pass, line, k + 1)
                                - value(luminance, width, left, top, pass, line, k)));
                    }
                    if (n == widths.length) {
                        widths = Arrays.copyOf(widths, 2 * n);
                    }
                    widths[n++] = contrast / steepest;
                }
            }
        }
        if (n == 0) {
            return 100;
        }
        Arrays.sort(widths, 0, n);
        return 100 * widths[n / 2] / moduleSize;
    }

    private static int value(byte[] luminance, int width, int left, int top, int pass, int line, int i) {
        return pass == 0 ? luminance[(top + line) * width + left + i] & 0xff
                : luminance[(top + i) * width + left + line] & 0xff;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
