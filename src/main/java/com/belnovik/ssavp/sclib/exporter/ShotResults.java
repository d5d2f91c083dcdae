/*
 * Holds one shot's frame, colors, angle and corner point arrays, and lazily crops the frame into
 * the two region images that the HTML exporter saves. Location arrays hold interleaved x, y pairs,
 * and color arrays hold R, G and B at indices 0 to 2. getBoundingBox turns a point array into a
 * rectangle clamped to the frame, which computeOviImage and computeRefImage use to cut submatrices
 * that share pixel data with the frame.
 */
package com.belnovik.ssavp.sclib.exporter;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

/**
 * Contains complete results about single shot.
 * <p>
 * IMPORTANT: keeps pointer to image frame, so results must be released
 * before the frame is released
 */
public final class ShotResults {
    private final Mat image;
    private final int[] oviLocation;
    private final int[] refLocation;
    private final int[] oviColor;
    private final int[] refColor;
    private final float angle;

    /**
     * Cached crops that are built on the first getter call and reused afterwards.
     */
    private Mat oviImage;
    private Mat refImage;

    /**
     * Side length in pixels of the square sampled around the OVI centre.
     */
    private static final int OVI_BOX_SIZE = 8;

    public ShotResults(Mat image, int[] oviLocation, int[] refLocation, int[] oviColor, int[] refColor, float angle) {
        this.image = image;
        this.oviLocation = oviLocation;
        this.refLocation = refLocation;
        this.oviColor = oviColor;
        this.refColor = refColor;
        this.angle = angle;
    }

    public Mat getImage() {
        return image;
    }

    public Mat getOviImage() {
        if (oviImage == null) {
            computeOviImage();
        }
        return oviImage;
    }

    public Mat getRefImage() {
        if (refImage == null) {
            computeRefImage();
        }
        return refImage;
    }

    public int[] getOviLocation() {
        return oviLocation;
    }

    public int[] getRefLocation() {
        return refLocation;
    }

    public float getAngle() {
        return angle;
    }

    public int getOviR() {
        return oviColor[0];
    }

    public int getOviG() {
        return oviColor[1];
    }

    public int getOviB() {
        return oviColor[2];
    }

    public int getRefR() {
        return refColor[0];
    }

    public int getRefG() {
        return refColor[1];
    }

    public int getRefB() {
        return refColor[2];
    }

    private void computeOviImage() {
        Rect oviRect = getBoundingBox(oviLocation, image.width(), image.height());
        int centerX = oviRect.x + oviRect.width / 2;
        int centerY = oviRect.y + oviRect.height / 2;
        // Holds the four corners of a square around the centre; for example, a region spanning x
        // 100..140 and y 50..70 has its centre at 120, 60, which gives corners at 116..124 by
        // 56..64 and an 8 by 8 rectangle unless the frame edge clamps it.
        int[] truncated = new int[8];
        truncated[0] = centerX - OVI_BOX_SIZE / 2;
        truncated[2] = truncated[0];
        truncated[4] = centerX + OVI_BOX_SIZE / 2;
        truncated[6] = truncated[4];
        truncated[1] = centerY - OVI_BOX_SIZE / 2;
        truncated[5] = truncated[1];
        truncated[3] = centerY + OVI_BOX_SIZE / 2;
        truncated[7] = truncated[3];

        Rect boundingBox = getBoundingBox(truncated, image.width(), image.height());

        oviImage = new Mat(image, boundingBox);
    }

    private void computeRefImage() {
        Rect refRect = getBoundingBox(refLocation, image.width(), image.height());
        refImage = new Mat(image, refRect);
    }

    /**
     * Needs an even-length array with at least one pair, otherwise it throws
     * ArrayIndexOutOfBoundsException. Width and height are max minus min, with no one added. For
     * points (10,20), (30,5) and (-4,40) in a 100 by 100 frame, minX is clamped from -4 to 0,
     * giving x 0, y 5, width 30 and height 35.
     */
    private Rect getBoundingBox(int[] points, int imageWidth, int imageHeight) {
        Rect rect = new Rect();
        int minX = points[0];
        int minY = points[1];
        int maxY = points[1];
        int maxX = points[0];
        // The first pair sets the starting extremes, so the scan starts at index 2; else-if is
        // enough because a value cannot be both below the current minimum and above the current
        // maximum.
        for (int i = 2; i < points.length; i += 2) {
            int x = points[i];
            int y = points[i + 1];
            if (x < minX) {
                minX = x;
            } else if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            } else if (y > maxY) {
                maxY = y;
            }
        }
        if (minX < 0) {
            minX = 0;
        }
        if (maxX >= imageWidth) {
            maxX = imageWidth - 1;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxY >= imageHeight) {
            maxY = imageHeight - 1;
        }
        rect.x = minX;
        rect.y = minY;
        rect.width = maxX - minX;
        rect.height = maxY - minY;
        return rect;
    }

    @Override
    public String toString() {
        return "At " + getAngle() + ", ovi: " + getOviR() + "," + getOviG() + "," + getOviB()
                + ", "
                + "qr: " + getRefR() + "," + getRefG() + "," + getRefB();
    }
}
