/*
 * Encodes one QR text with ZXing, draws it with OpenCV at a chosen module size and blur, and wraps
 * it as a MonochromeImage for NSQRSimpleDecoderImpl. The test checks the decoded text, quality
 * figures and failure causes of single decodes. It also checks the best result kept since the last
 * startRecordingBestNSQRResult. Each qr call sets the static modules field, later compared with
 * the best result's size. Every symbol encodes the same text, so that value does not change
 * between calls.
 */
package com.lorriria.gssd.ssavp.nsqr.decoder;

import com.belnovik.ssavp.sclib.Settings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorriria.gssd.ssavp.common.image.MonochromeImage;
import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecoder;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingResults;
import com.lorriria.gssd.ssavp.nsqr.api.mask.QRMask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NSQRSimpleDecoderImplTest {

    /**
     * Every symbol drawn here encodes this text.
     */
    private static final String TEXT = "https://label.example/ec/s1/7QK3M2XW9PCA";
    /**
     * Every decode call passes this all -1 mask.
     */
    private static final QRMask WHOLE_SYMBOL = new QRMask(-1, -1, -1, -1);
    /**
     * The symbol's side in modules, without quiet zone, as left by the latest qr call.
     */
    private static int modules;

    /** The QR drawn black on white, {@code module} pixels a module, 4-module quiet zone, box-blurred over {@code blur} pixels. */
    private static MonochromeImage qr(int module, int blur) throws Exception {
        // Width and height 0 make ZXing return one matrix cell per module. MARGIN 0 drops its
        // quiet zone so the 4-module zone below is added by hand.
        BitMatrix bits = new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
        modules = bits.getWidth();
        // The 8 extra modules give the 4-module white quiet zone on each side.
        Mat symbol = new Mat(modules + 8, modules + 8, CvType.CV_8UC1, new Scalar(255));
        for (int y = 0; y < modules; y++) {
            for (int x = 0; x < modules; x++) {
                // BitMatrix.get takes column then row, while Mat.put takes row then column.
                symbol.put(y + 4, x + 4, bits.get(x, y) ? 0 : 255);
            }
        }
        Mat image = new Mat();
        // With INTER_NEAREST each module becomes a sharp block of module by module pixels,
        // (modules + 8) * module pixels a side.
        Imgproc.resize(symbol, image, new Size(), module, module, Imgproc.INTER_NEAREST);
        // A blur size of 0 or 1 leaves the image sharp.
        if (blur > 1) {
            Imgproc.blur(image, image, new Size(blur, blur));
        }
        // A CV_8UC1 image has one byte per pixel, so total() is the byte count.
        byte[] bytes = new byte[(int) image.total()];
        image.get(0, 0, bytes);
        return new MonochromeImage(bytes, image.cols(), image.rows(), new OrientedRect(0, 0, image.cols(), image.rows()));
    }

    @Test
    public void decodesQrAndReportsQualityAndFailureCauses() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        // The same blurriness limit from Settings configures the decoder and bounds the assertions
        // below.
        NSQRDecoder decoder = new NSQRSimpleDecoderImpl(Settings.getQRMaxAcceptedBlurrinessForNS());

        decoder.startRecordingBestNSQRResult();
        // At 3 pixels a module the text still decodes, but the result flags a too-small module and
        // is not fit for authentication.
        NSQRDecodingResults small = decoder.decode(qr(3, 0), WHOLE_SYMBOL);
        assertEquals(TEXT, small.getQrText());
        assertTrue(small.getFailureCauses().contains(NSQRDecodingResults.TOO_SMALL_QR_MODULE_FAILURE_CAUSE));
        assertFalse(small.isOkForAuthentication());

        // Recording restarts here, so the best result is chosen only from the decodes that follow.
        decoder.startRecordingBestNSQRResult();
        NSQRDecodingResults blurred = decoder.decode(qr(8, 5), WHOLE_SYMBOL);
        // At 8 pixels a module with a 5-pixel blur, too much blur is the only failure cause.
        assertEquals(Collections.singletonList(NSQRDecodingResults.TOO_BLUR_FAILURE_CAUSE), List.copyOf(blurred.getFailureCauses()));
        assertTrue(blurred.getNSQuality().getBlurriness() > Settings.getQRMaxAcceptedBlurrinessForNS());

        NSQRDecodingResults sharp = decoder.decode(qr(8, 0), WHOLE_SYMBOL);
        assertTrue(sharp.isOkForAuthentication());
        assertEquals(8, sharp.getNSQuality().getQRModuleSize());
        // A blurred decode after the sharp one must not replace it as the best result.
        decoder.decode(qr(8, 5), WHOLE_SYMBOL);

        NSQRDecodingResults best = decoder.getBestNSQRResult();
        assertEquals(TEXT, best.getQrText());
        assertEquals(modules, best.getQrSize());
        // Without an error-correction hint ZXing encodes at level L, and the decoder reports that
        // level back.
        assertEquals("L", best.getErrorCorrectionLevelName());
        assertTrue(best.isOkForAuthentication());
        assertTrue(best.getNSQuality().getBlurriness() <= Settings.getQRMaxAcceptedBlurrinessForNS());

        // An all-black 100x100 image holds no symbol; decode returns null rather than a result
        // with failure causes.
        assertNull(decoder.decode(new MonochromeImage(new byte[100 * 100], 100, 100, new OrientedRect(0, 0, 100, 100)), WHOLE_SYMBOL));
    }
}
