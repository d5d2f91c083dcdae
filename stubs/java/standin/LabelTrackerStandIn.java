/*
 * Stand-in for the label tracker of the native library "ssavp" (com.belnovik.LabelTracker,
 * reached through the JNI shim stubs/native/ssavp.c), built on ZXing and OpenCV.
 *
 * init keeps the stamp geometry in the order the caller (FrameProcessor) passes it: QR_POINTS,
 * OVI_RECT, HRC_RECT, WHITE_REF_RECT, OVI_SHAPE, SCALING_FACTOR, FOCAL. Label units: the first
 * three QR_POINTS are where ZXing's finder centres of the QR (bottom-left, top-left, top-right)
 * sit on the label, so by default (0,0), (0,100), (100,100) the label's y axis points up; each
 * *_RECT is two opposite corners (x1, y1, x2, y2) in those units.
 *
 * track finds and (when asked) decodes the QR in the RGB frame with ZXing, maps the label onto the
 * frame through the QR's finder centres (and its alignment pattern when ZXing finds one: then a
 * perspective map, else an affine one) and fills TrackingResults: every location is
 * int[8] = x,y of the corners top-left, top-right, bottom-right, bottom-left of the label's
 * upright view (corner 0 to 1 runs along the label's x axis, 0 to 3 down its y axis);
 * hrcRotation is the angle in degrees, clockwise, of corner 0 to 1 in the frame turned 90 degrees
 * clockwise (the view HRCProcessorDelegate crops the HRC in); qrAngleOfView is the tilt of the
 * label to the line of sight in degrees, from the foreshortening of the map at the QR centre;
 * oviColor / refColor are the mean R,G,B inside the OVI and white-reference areas.
 * Not done: the maker's own tracking between frames, its use of OVI_SHAPE, SCALING_FACTOR and
 * FOCAL (accepted, unused); every frame is searched afresh.
 */
package standin;

import com.belnovik.LabelTracker;
import com.belnovik.TrackingResults;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.detector.Detector;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public final class LabelTrackerStandIn {

    /** The geometry given to each LabelTracker by init. */
    private static final Map<LabelTracker, LabelTrackerStandIn> TRACKERS =
            Collections.synchronizedMap(new WeakHashMap<LabelTracker, LabelTrackerStandIn>());

    private static final Map<DecodeHintType, Object> HINTS = new EnumMap<>(DecodeHintType.class);

    static {
        HINTS.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    private final float[] qrPoints;
    private final float[] oviRect;
    private final float[] hrcRect;
    private final float[] whiteRefRect;

    private LabelTrackerStandIn(float[] qrPoints, float[] oviRect, float[] hrcRect, float[] whiteRefRect) {
        this.qrPoints = qrPoints.clone();
        this.oviRect = oviRect.clone();
        this.hrcRect = hrcRect.clone();
        this.whiteRefRect = whiteRefRect.clone();
    }

    public static boolean init(LabelTracker tracker, float[] qrPoints, float[] oviRect, float[] hrcRect,
                               float[] whiteRefRect, int oviShape, float scalingFactor, float focal) {
        TRACKERS.put(tracker, new LabelTrackerStandIn(qrPoints, oviRect, hrcRect, whiteRefRect));
        return true;
    }

    /**
     * Returns true and fills results when the QR is found (and, if decodeQr, decoded; qrCode is ""
     * when not decoding); returns false and leaves results untouched otherwise.
     */
    public static boolean track(LabelTracker tracker, long rgbFrameAddr, boolean decodeQr, TrackingResults results) {
        return TRACKERS.get(tracker).track(new BorrowedMat(rgbFrameAddr), decodeQr, results);
    }

    private boolean track(Mat rgb, boolean decodeQr, TrackingResults results) {
        Mat gray = new Mat();
        Imgproc.cvtColor(rgb, gray, Imgproc.COLOR_RGB2GRAY);
        int width = gray.cols();
        int height = gray.rows();
        byte[] luminance = new byte[width * height];
        gray.get(0, 0, luminance);
        gray.release();

        DetectorResult detected;
        String qrCode = "";
        try {
            detected = new Detector(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    luminance, width, height, 0, 0, width, height, false)).getBlackMatrix()).detect(HINTS);
            if (decodeQr) {
                DecoderResult decoded = new Decoder().decode(detected.getBits(), HINTS);
                if (decoded.getOther() instanceof QRCodeDecoderMetaData) {
                    ((QRCodeDecoderMetaData) decoded.getOther()).applyMirroredCorrection(detected.getPoints());
                }
                qrCode = decoded.getText();
            }
        } catch (ReaderException e) {
            return false;
        }

        int modules = detected.getBits().getHeight();
        double[] map = labelToFrame(detected.getPoints(), modules);
        double[][] hrc = corners(map, hrcRect);
        double[][] ovi = corners(map, oviRect);
        double[][] ref = corners(map, whiteRefRect);

        set(results, "qrCode", qrCode);
        set(results, "qrLocation", toInts(qrCorners(map, modules)));
        set(results, "hrcLocation", toInts(hrc));
        set(results, "hrcRotation", (float) Math.toDegrees(Math.atan2(hrc[1][0] - hrc[0][0], -(hrc[1][1] - hrc[0][1]))));
        set(results, "qrAngleOfView", angleOfView(map));
        set(results, "oviLocation", toInts(ovi));
        set(results, "oviColor", meanColor(rgb, ovi));
        set(results, "refColorLocation", toInts(ref));
        set(results, "refColor", meanColor(rgb, ref));
        return true;
    }

    /**
     * The 3x3 map (row-major) from label units to frame pixels, through the finder centres and,
     * when ZXing found it, the alignment pattern. The alignment pattern's place on the label is
     * worked out from the symbol's size (its centre is 6.5 modules in from the bottom-right
     * corner): the stamp's fourth QR point fits one QR version only.
     */
    private double[] labelToFrame(ResultPoint[] found, int modules) {
        int n = Math.min(found.length, 4);
        Point[] label = new Point[n];
        Point[] frame = new Point[n];
        for (int i = 0; i < n; i++) {
            frame[i] = new Point(found[i].getX(), found[i].getY());
        }
        for (int i = 0; i < 3; i++) {
            label[i] = new Point(qrPoints[2 * i], qrPoints[2 * i + 1]);
        }
        if (n == 4) {
            double f = (modules - 10.0) / (modules - 7);
            label[3] = new Point(qrPoints[2] + f * (qrPoints[4] - qrPoints[2]) + f * (qrPoints[0] - qrPoints[2]),
                    qrPoints[3] + f * (qrPoints[5] - qrPoints[3]) + f * (qrPoints[1] - qrPoints[3]));
        }
        MatOfPoint2f src = new MatOfPoint2f(label);
        MatOfPoint2f dst = new MatOfPoint2f(frame);
        Mat m = n == 4 ? Imgproc.getPerspectiveTransform(src, dst) : Imgproc.getAffineTransform(src, dst);
        double[] map = {0, 0, 0, 0, 0, 0, 0, 0, 1};
        m.get(0, 0, map);
        return map;
    }

    private static double[] apply(double[] map, double x, double y) {
        double w = map[6] * x + map[7] * y + map[8];
        return new double[]{(map[0] * x + map[1] * y + map[2]) / w, (map[3] * x + map[4] * y + map[5]) / w};
    }

    /** Frame corners of a label rectangle given by two opposite corners. */
    private static double[][] corners(double[] map, float[] rect) {
        float left = Math.min(rect[0], rect[2]);
        float right = Math.max(rect[0], rect[2]);
        float bottom = Math.min(rect[1], rect[3]);
        float top = Math.max(rect[1], rect[3]);
        return new double[][]{apply(map, left, top), apply(map, right, top), apply(map, right, bottom), apply(map, left, bottom)};
    }

    /** Frame corners of the whole symbol: finder centres lie 3.5 modules inside its edges. */
    private double[][] qrCorners(double[] map, int modules) {
        double step = 3.5 / (modules - 7);
        double xx = (qrPoints[4] - qrPoints[2]) * step;   // 3.5 modules along the top edge
        double xy = (qrPoints[5] - qrPoints[3]) * step;
        double yx = (qrPoints[0] - qrPoints[2]) * step;   // 3.5 modules down the left edge
        double yy = (qrPoints[1] - qrPoints[3]) * step;
        double tlx = qrPoints[2] - xx - yx;
        double tly = qrPoints[3] - xy - yy;
        double spanX = qrPoints[4] - qrPoints[2] + 2 * xx;
        double spanY = qrPoints[5] - qrPoints[3] + 2 * xy;
        double downX = qrPoints[0] - qrPoints[2] + 2 * yx;
        double downY = qrPoints[1] - qrPoints[3] + 2 * yy;
        return new double[][]{apply(map, tlx, tly), apply(map, tlx + spanX, tly + spanY),
                apply(map, tlx + spanX + downX, tly + spanY + downY), apply(map, tlx + downX, tly + downY)};
    }

    /** Tilt from the ratio of the map's two scale factors at the QR centre (1 = seen face on). */
    private float angleOfView(double[] map) {
        double cx = (qrPoints[0] + qrPoints[4]) / 2;
        double cy = (qrPoints[1] + qrPoints[5]) / 2;
        double[] c = apply(map, cx, cy);
        double[] ex = apply(map, cx + 1, cy);
        double[] ey = apply(map, cx, cy + 1);
        double a = ex[0] - c[0], b = ey[0] - c[0], d = ex[1] - c[1], e = ey[1] - c[1];
        double sum = a * a + b * b + d * d + e * e;
        double det = a * e - b * d;
        double root = Math.sqrt(Math.max(0, sum * sum - 4 * det * det));
        double ratio = Math.sqrt((sum - root) / (sum + root));
        return (float) Math.toDegrees(Math.acos(Math.min(1, ratio)));
    }

    private static int[] meanColor(Mat rgb, double[][] quad) {
        Point[] points = new Point[quad.length];
        for (int i = 0; i < quad.length; i++) {
            points[i] = new Point(Math.round(quad[i][0]), Math.round(quad[i][1]));
        }
        Mat mask = Mat.zeros(rgb.rows(), rgb.cols(), CvType.CV_8UC1);
        Imgproc.fillConvexPoly(mask, new MatOfPoint(points), new Scalar(255));
        Scalar mean = Core.mean(rgb, mask);
        mask.release();
        return new int[]{(int) Math.round(mean.val[0]), (int) Math.round(mean.val[1]), (int) Math.round(mean.val[2])};
    }

    private static int[] toInts(double[][] quad) {
        int[] out = new int[2 * quad.length];
        for (int i = 0; i < quad.length; i++) {
            out[2 * i] = (int) Math.round(quad[i][0]);
            out[2 * i + 1] = (int) Math.round(quad[i][1]);
        }
        return out;
    }

    /** TrackingResults has no setters: the native side writes its private fields. */
    private static void set(TrackingResults results, String name, Object value) {
        try {
            Field field = TrackingResults.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(results, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A view of a Mat the app owns: the app deletes it, so this wrapper must not. */
    private static final class BorrowedMat extends Mat {
        BorrowedMat(long addr) {
            super(addr);
        }

        @Override
        protected void finalize() {
        }
    }
}
