/*
 * Reads an HRC string from camera frames by cropping a region, turning it into a grayscale bitmap
 * and running Tesseract OCR on it. processHrc drives each frame: it builds the crop box, prepares
 * the bitmap (value channel, rotation, optional T-shaped mask, padding), collects candidate
 * strings from per-symbol OCR choices, and checks them with the stamp descriptor's validator. A
 * validated value is returned only after it has been seen at least three times across frames, so
 * the instance keeps hit counts, frame and iteration counters and a stopwatch until reset is
 * called. The Tesseract instance is created lazily, ended after a successful read and cleared
 * after a failed one; release ends it for good.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Pair;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.belnovik.TrackingResults;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.resources.Stamps.StampDescriptor;
import com.belnovik.ssavp.sclib.scansession.StopWatch;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.HRCValidatorFactory;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.IHRCValidator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The OCR entry points and the lazy Tesseract getter are synchronized on the instance, so
 * concurrent frames share one Tesseract object and one set of statistics; reset and release are
 * not synchronized.
 */
public class HRCProcessorDelegate {

    /**
     * A per-symbol choice is kept only if its confidence is at least RESULTS_CONFIDENCE_MIN_VALUE
     * and at most this many points below the symbol's first choice: with a first choice at 90, an
     * 88 passes and an 86 does not.
     */
    private static final int RESULTS_CONFIDENCE_MAX_DIFF = 3;
    private static final int RESULTS_CONFIDENCE_MIN_VALUE = 50;
    /**
     * These labels are returned as they are by selectBestCandidate, bypassing the validator and
     * the statistics, but only when their length differs from the descriptor's HRC size.
     */
    private static final String TEST_VALID_LABEL = "TEST001";
    private static final String TEST_SUSPICIOUS_LABEL = "TEST002";
    private static final String TEST_INVALID_LABEL = "TEST003";

    private static final String TAG = HRCProcessorDelegate.class.getSimpleName();
    private Bitmap tessInputBitmap;
    /**
     * Both the total number of validated hits and the hits of the leading value must reach this
     * count before a value is returned.
     */
    private static final int HRC_COUNT_FOR_STATISTICS = 3;

    private TessBaseAPI tesseractApi;
    private int tesseractIterations = 0;
    /**
     * Hit count per validated value, kept across frames until reset.
     */
    private Map<String, Integer> hrcValueHits;
    /**
     * The value with the most hits; on a tie the value that reached the count first keeps the
     * lead.
     */
    private String maxHitHrc;
    private int hrcHitsCount;
    /**
     * Incremented once per validated value, alongside hrcHitsCount.
     */
    private int hrcCandidates = 0;
    private int ocrCameraFramesCount = 0;
    /**
     * Started on every processHrc call and stopped only when a value is found.
     */
    private StopWatch ocrDuration = new StopWatch();

    protected HRCProcessorDelegate() {
        hrcValueHits = new HashMap<>();
    }

    protected int getNumberOfTesseractIterations() {
        return tesseractIterations;
    }

    protected int getNumberOfHRCCandidates() {
        return hrcCandidates;
    }

    protected int getNumberOfOCRFrames() {
        return ocrCameraFramesCount;
    }

    protected long getOcrDurationInMs() {
        return ocrDuration.time();
    }

    /**
     * Clears the statistics and counters but keeps the Tesseract instance and the last input
     * bitmap.
     */
    protected void reset() {
        hrcValueHits.clear();
        maxHitHrc = null;
        ocrCameraFramesCount = 0;
        tesseractIterations = 0;
        hrcHitsCount = 0;
        hrcCandidates = 0;
        ocrDuration.reset();
    }

    /**
     * After this, the next getTesseractApi call builds a new instance, copying the trained data
     * again if it is missing.
     */
    protected void release() {
        releaseTesseract();
        tessInputBitmap = null;
    }

    private void releaseTesseract() {
        if (tesseractApi != null) {
            tesseractApi.end();
            tesseractApi = null;
        }
    }

    /**
     * init gets the base folder, and Tesseract looks for the data file in its tessdata subfolder.
     * The whitelist leaves out I, L, O and U, and the dictionaries are turned off so that
     * recognised codes are not pulled toward real words.
     */
    protected synchronized TessBaseAPI getTesseractApi(Context context) {
        if (tesseractApi == null) {
            String dataPath = copyAssetToDataFolder(context, "ocrfull");
            tesseractApi = new TessBaseAPI();
            tesseractApi.setDebug(false);
            tesseractApi.init(dataPath, "ocrfull");

            tesseractApi.setVariable("tessedit_char_whitelist", "0123456789ABCDEFGHJKMNPQRSTVWXYZ"); // set desired characters
            tesseractApi.setVariable("load_system_dawg", "F"); // disable system dictionary
            tesseractApi.setVariable("load_freq_dawg", "F"); // disable frequent word dictionary
        }
        return tesseractApi;
    }

    /**
     * Copies the asset tesseract/<name>.traineddata to <files>/tessdata once and returns <files>.
     * An existing file is never copied again, and the base path is returned even when the copy
     * fails.
     */
    protected String copyAssetToDataFolder(Context context,
                                           String langTraineddataName) {
        // building data path
        String TESSBASE_PATH = context.getFilesDir().getAbsolutePath();
        String TESSDATA_DIR_NAME = "tessdata";
        String TESSDATA_PATH = TESSBASE_PATH + "/" + TESSDATA_DIR_NAME;
        String TESSDATA_FILE_EXT = ".traineddata";

        String traineddataPath = TESSDATA_PATH + "/" + langTraineddataName
                + TESSDATA_FILE_EXT;
        File trainedDataFile = new File(traineddataPath);

        if (trainedDataFile.exists())
            return TESSBASE_PATH;

        // creating directory if needed
        File tessdatadir = new File(TESSDATA_PATH + "/");
        if (!tessdatadir.exists() && !tessdatadir.mkdirs()) {
            LogUtils.v(TAG, "Folder created: " + tessdatadir.getAbsolutePath());
        }

        // creating desired file
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(
                    "tesseract/" + langTraineddataName + TESSDATA_FILE_EXT
            );
            out = new FileOutputStream(traineddataPath);
            byte[] buf = new byte[1024];
            // Copies in 1 KiB chunks until read returns end of stream.
            for (int len; (len = in.read(buf)) > 0; ) {
                out.write(buf, 0, len);
            }
            out.flush();
            LogUtils.v(TAG, "File created: " + traineddataPath);
        } catch (IOException e) {
            LogUtils.e(TAG, "Failed to create file: " + traineddataPath + ", exception=" + e);
            // A partial copy is removed, so the next call copies the asset again.
            trainedDataFile.delete();
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException ignored) {
            }
            if (in != null) try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return TESSBASE_PATH;
    }

    /**
     * Example: hits A, A, B, B leave A at 2 and B at 2, and maxHitHrc stays A because a tie does
     * not replace the leader.
     */
    private void addHrcForStatistics(String hrc) {
        hrcCandidates++;
        Integer value = hrcValueHits.get(hrc);
        value = (value == null) ? 1 : value + 1;
        hrcValueHits.put(hrc, value);
        hrcHitsCount += 1;
        if (maxHitHrc == null) {
            maxHitHrc = hrc;
        } else {
            Integer max = hrcValueHits.get(maxHitHrc);
            if (value > max) {
                maxHitHrc = hrc;
            }
        }
    }

    /**
     * The second test only runs when at least three hits were recorded, so maxHitHrc is set by
     * then. Example: A, B, A, A returns A on the fourth hit, when A reaches 3.
     */
    private String retrieveBestHrcFromStatistics() {
        if (hrcHitsCount >= HRC_COUNT_FOR_STATISTICS
                && hrcValueHits.get(maxHitHrc) >= HRC_COUNT_FOR_STATISTICS) {
            return maxHitHrc;
        }
        return null;
    }

    /**
     * Tries every registered stamp descriptor with no tracking result, so the crop is never
     * rotated.
     */
    protected synchronized String processHrc(
            Context context,
            Mat mat,
            Rect hrcAreaBox
    ) {
        return processHrc(
                context,
                mat,
                hrcAreaBox,
                null,
                Settings.getRegisteredStampDescriptors()
        );
    }

    protected synchronized String processHrc(
            Context context,
            Mat mat,
            TrackingResults trackingResult
    ) {

        try {
            // The QR code selects the single stamp descriptor that applies. A missing area, or one
            // that is empty after clamping or larger than allowed, yields null.
            StampDescriptor stampDescriptor = Settings.getStampDescriptorFromQR(trackingResult.getQrCode());
            return processHrc(
                    context,
                    mat,
                    findHRCAreaBox(trackingResult.getHrcLocation(), mat.width(), mat.height(), stampDescriptor.getMaxHRCAreaSizeInPixels()),
                    trackingResult,
                    Collections.singletonList(stampDescriptor)
            );
        } catch (InvalidAreaException e) {
            return null;
        }
    }

    /**
     * Runs one frame: for each descriptor in turn it prepares the bitmap, runs OCR and picks a
     * candidate, stopping at the first descriptor that yields a value. It returns null when none
     * does. Each descriptor tried also saves its OCR input bitmap.
     */
    protected synchronized String processHrc(
            Context context,
            Mat mat,
            Rect hrcAreaBox,
            TrackingResults trackingResult,
            Collection<StampDescriptor> stampDescriptors
    ) {
        ocrCameraFramesCount++;
        ocrDuration.start();

        // determine current area of interest
        LogUtils.d(TAG, String.format("hrcAreaBox = %s x %s", hrcAreaBox.width, hrcAreaBox.height));
        LogUtils.d(TAG, "mHrcArea: tl=" + hrcAreaBox.tl() + ", br=" + hrcAreaBox.br());

        String hrcValue = null;
        for (StampDescriptor stampDescriptor : stampDescriptors) {
            IHRCValidator validator = HRCValidatorFactory.createHrcValidator(
                    stampDescriptor.getHRCChecksumType(),
                    stampDescriptor.getHRCChecksumIndex()
            );
            // enhance HRC area image for tesseract
            tessInputBitmap = enhanceHRCArea(mat, hrcAreaBox, trackingResult, stampDescriptor.isHrcWithTShape(), stampDescriptor.isRotateHRCBy180Degrees());

            // find HRC candidates
            Pair<String, ArrayList<String>> recognizedHRCs =
                    findHRCCandidates(context, tessInputBitmap);

            String recognizedText = recognizedHRCs.first;
            // This local list shadows the hrcCandidates counter field.
            ArrayList<String> hrcCandidates = recognizedHRCs.second;

            // pick best HRC from candidates
            hrcValue = selectBestCandidate(hrcCandidates, validator, stampDescriptor.getHRCSize());

            // cleanup tesseract data to rest for next OCR iteration
            boolean hrcFound = hrcValue != null;
            // After a hit the Tesseract instance is ended, so the next frame builds a new one;
            // after a miss only its image and results are cleared.
            cleanUpTesseract(hrcFound);

            FrameProcessor.saveBitmapToSdCard(
                    tessInputBitmap,
                    getFrameFilename("processHrc-tesseractInput-" + (hrcFound ? "serialFound" : "invalidSerial") + "-" + recognizedText)
            );

            if (hrcFound) {
                ocrDuration.stop();
                break;
            }
        }
        return hrcValue;
    }

    /**
     * hrcArea is a flat array of x,y pairs. The box first built from the pairs at indexes 0-1 and
     * 4-5 is fully overwritten by findBoundingBox. Example: points (10,20), (110,25), (105,60),
     * (5,55) in a 640x480 frame give x=5, y=20, width 105, height 40, so the area is 4200 pixels.
     */
    private Rect findHRCAreaBox(int[] hrcArea, int areaWidth, int areaHeight, int hrcMaxAreaSize) throws InvalidAreaException {
        if (hrcArea == null) throw new InvalidAreaException();

        LogUtils.d(TAG, "hrcArea: " + Arrays.toString(hrcArea));
        LogUtils.d(TAG, "l=" + hrcArea[0]
                + ", t=" + hrcArea[1]
                + ", r=" + hrcArea[4]
                + ", b=" + hrcArea[5]
        );

        Rect hrcAreaBox = new Rect(
                new Point(hrcArea[0], hrcArea[1]),
                new Point(hrcArea[4], hrcArea[5])
        );

        // find bounding box to prevent self-crossing results
        findBoundingBox(hrcArea, hrcAreaBox, areaWidth, areaHeight);

        // Clamping can give a size of zero or less, for example when every point lies left of the
        // frame and maxX stays negative.
        if (hrcAreaBox.width <= 0 || hrcAreaBox.height <= 0) {
            throw new InvalidAreaException();
        }

        int areaSize = hrcAreaBox.width * hrcAreaBox.height;
        if (areaSize > hrcMaxAreaSize) {
            throw new InvalidAreaException();
        }

        return hrcAreaBox;
    }


    /**
     * Transpose followed by a flip around the vertical axis turns the crop 90 degrees clockwise,
     * so width and height swap. Only the HSV value channel is kept, copied into three channels,
     * before conversion to an ARGB bitmap.
     */
    private Bitmap enhanceHRCArea(Mat matRgba, Rect hrcAreaBox, TrackingResults trackingResult, boolean withTShape, boolean rotateBy180Degrees) {
        // crop & transpose image
        final Mat crop = new Mat(matRgba, new Rect(
                hrcAreaBox.tl(),
                hrcAreaBox.br()));
        Mat mTmp = new Mat(hrcAreaBox.height, hrcAreaBox.width, matRgba.channels());
        Core.transpose(crop, mTmp);
        Core.flip(mTmp, mTmp, 1);

        // debug bitmap dimensions
        LogUtils.d(TAG, "bitmap: w=" + mTmp.width() + ", h=" + mTmp.height());

        // keep only the value channel of the HSV image
        Mat mHsv = new Mat();
        List<Mat> hsvChannels = new ArrayList<>(3);
        Imgproc.cvtColor(mTmp, mHsv, Imgproc.COLOR_RGB2HSV);
        Core.split(mHsv, hsvChannels);
        Imgproc.cvtColor(hsvChannels.get(2), mTmp, Imgproc.COLOR_GRAY2BGR);

        // convert to bitmap
        Bitmap bmp16 = Bitmap.createBitmap(
                mTmp.width(),
                mTmp.height(),
                Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mTmp, bmp16);

        // apply rotation transform
        Bitmap result;

        // Example: a tracker rotation of 12 degrees on a stamp flagged for 180 degrees gives -12 +
        // 180 = 168.
        float hrcRotation = 0;
        if (trackingResult != null) {
            // consider stamps where HRC is overlapping background image and needs to be 180 degrees rotated to be readable
            float rotation180 = rotateBy180Degrees ? 180 : 0;
            hrcRotation = (-trackingResult.getHrcRotation()) + rotation180;
        }

        // With no tracking result the rotation stays 0, so this branch only runs when
        // trackingResult is set. Turns of 1 degree or less skip the rotate-and-crop step.
        if (Math.abs(hrcRotation) > 1) {
            // Height is the distance from the first point to the fourth (indexes 0,1 and 6,7), and
            // width is the distance from the first to the second (indexes 0,1 and 2,3). Example:
            // points (0,0) and (30,40) are 50 apart.
            int hrcHeight = (int) (Math.sqrt(
                    Math.pow((trackingResult.getHrcLocation()[1] - trackingResult.getHrcLocation()[7]), 2)
                            + Math.pow((trackingResult.getHrcLocation()[0] - trackingResult.getHrcLocation()[6]), 2)));
            int hrcWidth = (int) (Math.sqrt(
                    Math.pow((trackingResult.getHrcLocation()[0] - trackingResult.getHrcLocation()[2]), 2)
                            + Math.pow((trackingResult.getHrcLocation()[1] - trackingResult.getHrcLocation()[3]), 2)));

            Matrix matrix = new Matrix();
            // Rotates about the bitmap centre; the bitmap created with the matrix is sized to hold
            // the rotated bounds.
            matrix.setRotate(hrcRotation, bmp16.getWidth() / 2, bmp16.getHeight() / 2);
            Bitmap rotBmp = Bitmap.createBitmap(bmp16, 0, 0, bmp16.getWidth(), bmp16.getHeight(), matrix, false);

            Bitmap croppedBmp = Bitmap.createBitmap(hrcWidth, hrcHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedBmp);
            // Centres the rotated image on the width x height canvas and cuts off the margin
            // around it. Example: a 120-wide rotated bitmap on a 100-wide canvas is drawn at x =
            // -10.
            canvas.drawBitmap(
                    rotBmp,
                    -(rotBmp.getWidth() - hrcWidth) / 2,
                    -(rotBmp.getHeight() - hrcHeight) / 2,
                    null);

            // get bgColorInt color
            int pixelColor = croppedBmp.getPixel(croppedBmp.getWidth() / 2, 0);
            Bitmap tShapedBitmap = croppedBmp;
            // The background colour comes from the top-centre pixel and fills both the masked area
            // and the padding, so the added regions match the stamp background.
            if (withTShape) {
                tShapedBitmap = applyTShapeMask(croppedBmp, pixelColor);
            }

            result = createExtendedBitmap(tShapedBitmap, pixelColor);

            // croppedBmp is not recycled here because the mask and padding helpers recycle their
            // inputs.
            bmp16.recycle();
            rotBmp.recycle();
        } else {
            // SMALL ANGLE OPTIMIZATION
            LogUtils.d(TAG, "applying optimization for small angles");

            // Same background sampling and masking as above, on the unrotated bitmap.
            int pixelColor = bmp16.getPixel(bmp16.getWidth() / 2, 0);
            Bitmap tShapedBitmap = bmp16;
            if (withTShape) {
                tShapedBitmap = applyTShapeMask(bmp16, pixelColor);
            }
            result = createExtendedBitmap(tShapedBitmap, pixelColor);
        }

        // sharpeness up image
        Mat tmp = new Mat();
        Imgproc.GaussianBlur(mTmp, tmp, new Size(0, 0), 3);
        Core.addWeighted(mTmp, 1.5, tmp, -0.5, 0, mTmp);

        // Mat data lives in native memory, so it is freed here rather than left to garbage
        // collection.
        crop.release();
        mTmp.release();
        mHsv.release();
        for (Mat channel : hsvChannels) channel.release();
        tmp.release();
        return result;
    }

    /**
     * Builds every combination of the accepted choices across all symbols, starting from one empty
     * string that the first symbol extends. Example: a first symbol with choices A (90) and 4
     * (88), followed by a symbol with only 7 (95), gives A7 and 47. The list can grow by a factor
     * per symbol.
     */
    private Pair<String, ArrayList<String>> findHRCCandidates(
            Context context,
            Bitmap recognizedBitmap) {
        tesseractIterations++;
        TessBaseAPI ba = getTesseractApi(context);
        // Reads the bitmap as one uniform block of text.
        ba.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_BLOCK);
        ba.setImage(recognizedBitmap);

        ArrayList<String> cachedCandidates = new ArrayList<String>();
        ArrayList<String> hrcCandidates = new ArrayList<String>();
        hrcCandidates.add(new String());
        final String recognizedText = ba.getUTF8Text();

        LogUtils.d(TAG, "Tesseract utf8: " + recognizedText);
        LogUtils.d(TAG, "Tesseract mean conf: " + ba.meanConfidence());

        ResultIterator it = ba.getResultIterator();

        // With no text there is no iteration, and the list holds only the empty seed, which
        // selectBestCandidate skips.
        if (recognizedText != null && !recognizedText.equals("")) {
            do {
                LogUtils.i(TAG, "Tesseract it next = " + it.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL));

                List<Pair<String, Double>> choices =
                        it.getChoicesAndConfidence(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);

                Iterator<Pair<String, Double>> choicesIterator = choices.iterator();

                cachedCandidates.clear();
                cachedCandidates.addAll(hrcCandidates);
                hrcCandidates.clear();

                double confMax = choices.get(0).second;
                double confMin;

                Pair<String, Double> symbol;

                while (choicesIterator.hasNext()) {
                    symbol = choicesIterator.next();
                    confMin = symbol.second;
                    // If a symbol's first choice is below 50, nothing is added for it and the list
                    // stays empty for the rest of the page.
                    if (confMin >= RESULTS_CONFIDENCE_MIN_VALUE && (confMax - confMin) <= RESULTS_CONFIDENCE_MAX_DIFF) {
                        LogUtils.i(TAG, "Tesseract candidate symbol: " + symbol.first +
                                " conf: " + symbol.second +
                                " conf dif: " + (confMax - confMin));

                        for (int i = 0; i < cachedCandidates.size(); i++) {
                            hrcCandidates.add(cachedCandidates.get(i) + symbol.first);
                        }
                    } else {
                        // Stops at the first choice that fails either test, so later choices of
                        // that symbol are not considered.
                        break;
                    }
                }
            } while (it.next(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL)); // "true if there are more a.k.a we haven't reached end"
        }

        LogUtils.d(TAG, "Tesseract iteration=" + tesseractIterations);
        LogUtils.d(TAG, "Tesseract potential candidates number=" + hrcCandidates.size());

        return new Pair<>(recognizedText, hrcCandidates);
    }

    /**
     * Returns the first candidate that passes. Each validated candidate also counts toward the
     * statistics, even if it is not returned, so two valid variants from one frame both add hits.
     */
    private String selectBestCandidate(
            ArrayList<String> hrcCandidates,
            IHRCValidator validator, int hrcSize) {
        String serial = null;
        for (String candidate : hrcCandidates) {
            LogUtils.d(TAG, "Tesseract recognizedText=" + candidate);
            if (candidate == null || candidate.equals("")) {
                continue; // skip empty candidates
            }

            // Newlines and spaces are removed before the length check.
            serial = candidate.replace("\n", " ").replace(" ", "");

            LogUtils.d(TAG, "serial=" + serial);
            if (serial.length() == hrcSize) {
                // chose hrc if checksum is correct and detected HRC_COUNT_FOR_STATISTICS times at least
                String hrcValue = validator.validateHrc(serial);
                if (hrcValue != null) {
                    LogUtils.d(TAG, "Tesseract potential hrc = " + hrcValue);
                    // Example: the same valid value read on three frames returns null twice and
                    // then the value on the third frame.
                    addHrcForStatistics(hrcValue);
                    String hrcBestCase = retrieveBestHrcFromStatistics();

                    // chose hrc where checksum is correct && detected at least HRC_COUNT_FOR_STATISTICS times
                    if (hrcValue.equals(hrcBestCase)) {
                        serial = hrcValue;
                    } else {
                        serial = null;
                    }
                } else {
                    serial = null; // clear serial
                }
            } else {
                // A test label is kept, and then returned below.
                if (serial.equals(TEST_VALID_LABEL)
                        || serial.equals(TEST_SUSPICIOUS_LABEL)
                        || serial.equals(TEST_INVALID_LABEL)) {
                    // serial = test label
                } else {
                    serial = null; // clear serial
                }
            }

            // considering if hrc not found in candidates
            if (serial != null) {
                LogUtils.d(TAG, "=> Detected HRC =" + serial);
                return serial; // we found hrc
            }
        }
        // Every non-null serial has already been returned, so this is always null.
        return serial;
    }

    private void cleanUpTesseract(boolean hrcFound) {
        if (hrcFound) {
            releaseTesseract();
        } else {
            tesseractApi.clear();
        }
    }

    /**
     * The millisecond timestamp prefix gives a new name to every save made in a different
     * millisecond.
     */
    private String getFrameFilename(String suffix) {
        return System.currentTimeMillis() + "_" + suffix + ".png";
    }

    /**
     * The bitmap last passed to OCR, from the last descriptor tried; it becomes null after
     * release.
     */
    public Bitmap getTessInputBitmap() {
        return tessInputBitmap;
    }

    /**
     * Keeps the whole top half and, in the bottom half, only the columns from 22% to 78% of the
     * width; the rest shows the background colour. Example: at 100x40, rows 0-20 are kept in full
     * and rows 20-40 only between x 22 and 78. The input bitmap is recycled, so callers must not
     * use it afterwards.
     */
    private Bitmap applyTShapeMask(Bitmap bmp, int bgColorInt) {
        LogUtils.d(TAG, "applyTShapeMask()");

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        // Step 1: Create a blank bitmap to hold the masked image
        Bitmap maskedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskedBitmap);

        // Step 2: Draw a rectangle using the current background color
        canvas.drawColor(bgColorInt | 0xFF000000); // ensure full opacity

        // Step 3: Create the upside-down T shape as a Path
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(width, 0);
        path.lineTo(width, height * 0.5f);
        path.lineTo(width * 0.78f, height * 0.5f);
        path.lineTo(width * 0.78f, height);
        path.lineTo(width * 0.22f, height);
        path.lineTo(width * 0.22f, height * 0.5f);
        path.lineTo(0, height * 0.5f);
        path.close();

        // Step 4: Clip the canvas and draw only inside the path
        canvas.clipPath(path);

        // Step 5: Draw the original Bitmap inside the clipped region
        canvas.drawBitmap(bmp, 0, 0, null); // full coords, no offset

        bmp.recycle(); // cleanup original
        return maskedBitmap;
    }

    /**
     * Thrown when no usable crop box can be built; processHrc turns it into a null result.
     */
    private class InvalidAreaException extends Exception {
    }

    /**
     * Takes the minimum and maximum over all x,y pairs and clamps them to the frame. Width is maxX
     * - minX, so the column at maxX falls outside the box. Example: x values 5 to 700 in a
     * 640-wide frame give minX 5, maxX 639 and width 634.
     */
    private void findBoundingBox(int[] hrcArea, Rect hrcAreaBox, int areaWidth, int areaHeight) {
        int minX = hrcArea[0];
        int minY = hrcArea[1];
        int maxX = hrcArea[0];
        int maxY = hrcArea[1];

        for (int i = 2; i < hrcArea.length; i += 2) {
            int x = hrcArea[i];
            int y = hrcArea[i + 1];

            if (x < minX)
                minX = x;
            else if (x > maxX)
                maxX = x;

            if (y < minY)
                minY = y;
            else if (y > maxY)
                maxY = y;
        }

        minX = minX < 0 ? 0 : minX;
        maxX = maxX >= areaWidth ? areaWidth - 1 : maxX;
        minY = minY < 0 ? 0 : minY;
        maxY = maxY >= areaHeight ? areaHeight - 1 : maxY;

        hrcAreaBox.x = minX;
        hrcAreaBox.y = minY;
        hrcAreaBox.width = maxX - minX;
        hrcAreaBox.height = maxY - minY;
    }

    /**
     * True only if every x,y pair lies inside the frame; a null array gives false and an empty
     * array gives true.
     */
    private boolean isAreaInsideFrame(int[] hrcArea, int areaWidth, int areaHeight) {
        boolean xy8InArea = hrcArea != null;
        if (xy8InArea) {
            for (int i = 0; i < hrcArea.length; i += 2) {
                int x = hrcArea[i];
                int y = hrcArea[i + 1];

                boolean xPosInArea = x >= 0 && x < areaWidth;
                boolean yPosInArea = y >= 0 && y < areaHeight;

                xy8InArea = xPosInArea && yPosInArea;

                if (!xy8InArea) {
                    break;
                }
            }
        }
        return xy8InArea;
    }

    /**
     * Scales both sides by 1.4 and centres the original on the background colour. Example: 100x40
     * becomes 140x56, drawn at offset (20, 8). The original is recycled.
     */
    private Bitmap createExtendedBitmap(Bitmap originalBitmap, int backgroundColor) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        int newWidth = (int) (originalWidth * 1.4f);
        int newHeight = (int) (originalHeight * 1.4f);

        // Create a new Bitmap with assigned dimensions
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        // Fill the new Bitmap with a color taken from an original Bitmap
        canvas.drawColor(backgroundColor | 0xFF000000); // keep full opacity

        // Draw the original Bitmap on top of the new Bitmap
        canvas.drawBitmap(
                originalBitmap,
                (newWidth - originalWidth) / 2,
                (newHeight - originalHeight) / 2,
                null);

        originalBitmap.recycle(); // cleanup original
        return newBitmap;
    }
}
