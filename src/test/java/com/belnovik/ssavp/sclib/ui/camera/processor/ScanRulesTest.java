/*
 * Checks the printed-code validators that HRCValidatorFactory builds from a checksum type name and
 * an index. It also checks how Settings maps a QR text to a stamp descriptor, and how
 * FrameProcessor handles a rendered code line. verify answers true or false, while validateHrc
 * returns the accepted code or null. The last test places a resource image on a white margin and
 * turns it as a camera sensor would. It expects STAMP_PROCESSED only on the third identical frame.
 */
package com.belnovik.ssavp.sclib.ui.camera.processor;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.HRCValidatorFactory;
import com.belnovik.ssavp.sclib.ui.camera.processor.hrc.IHRCValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static com.belnovik.ssavp.sclib.ui.camera.processor.ProcessorRunner.ProcessorProgressStatus.STAMP_PROCESSED;
import static com.belnovik.ssavp.sclib.ui.camera.processor.ProcessorRunner.ProcessorProgressStatus.STAMP_PROCESSING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules a scan rests on: printed-code checksums, the stamp of a QR code, the vote over reads. */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {

    @Test
    public void luhnValidatorsCheckTheSymbolAtTheirIndex() {
        // The second factory argument is an index; here it is -1.
        IHRCValidator hex = HRCValidatorFactory.createHrcValidator("LUHN_HEX", -1);
        assertTrue(hex.verify("7A3F2"));
        // The two strings differ only in the last symbol.
        assertFalse(hex.verify("7A3F3"));
        IHRCValidator alpha = HRCValidatorFactory.createHrcValidator("LUHN_ALPHA", 2);
        assertTrue(alpha.verify("K9CZ2M"));
        // These differ only at index 2 (C against D), the index given to the factory.
        assertFalse(alpha.verify("K9DZ2M"));
        IHRCValidator crockford = HRCValidatorFactory.createHrcValidator("LUHN_CLOCKFORD", 2);
        // On success validateHrc returns the input unchanged; changing the last symbol makes it
        // return null.
        assertEquals("4KMT7M2Q9X1B", crockford.validateHrc("4KMT7M2Q9X1B"));
        assertNull(crockford.validateHrc("4KMT7M2Q9X1C"));
        assertNull(crockford.validateHrc("4KLT7M2Q9X1B")); // L is no Crockford symbol
    }

    @Test
    public void reedSolomonMendsOneCorruptedSymbolAndNullTakesAll() {
        IHRCValidator reedSolomon = HRCValidatorFactory.createHrcValidator("REED_SOLOMON", 0);
        // One symbol differs (index 3, '0' for 'T'), and validateHrc returns the mended string.
        assertEquals("4KMT7MPBYH", reedSolomon.validateHrc("4KM07MPBYH"));
        // This input differs from the mended string at indexes 0, 3 and 6, and verify rejects it.
        assertFalse(reedSolomon.verify("0KM07M0BYH"));
        IHRCValidator none = HRCValidatorFactory.createHrcValidator("NULL", 0);
        assertTrue(none.verify("ANY"));
        // The NULL validator accepts any text in verify, yet validateHrc(null) still gives null.
        assertNull(none.validateHrc(null));
    }

    @Test
    public void aQrCodeIsOfTheStampItStartsWith() {
        // Each stamp descriptor is looked up from the start of the QR text; unknown starts give
        // null.
        assertEquals(12, Settings.getStampDescriptorFromQR("https://label.example/ec/s1/0001").getHRCSize());
        assertEquals("REED_SOLOMON", Settings.getStampDescriptorFromQR("https://label.example/ec/s2/77").getHRCChecksumType());
        assertNull(Settings.getStampDescriptorFromQR("https://label.example/ec/s9"));
        // Leading words before an otherwise matching text make the lookup fail.
        assertNull(Settings.getStampDescriptorFromQR("see https://label.example/ec/s1"));
    }

    @Test
    public void theCodeCountsOnceReadThreeTimes() throws Exception {
        // Unlike the other OpenCV tests, this one does not assert the load result.
        OpenCVLoader.initDebug();
        BufferedImage print = ImageIO.read(getClass().getResource("/label/printed-code-line.png"));
        // The width and height add 100 to leave a 50-pixel white margin on each side of the print.
        int width = print.getWidth() + 100;
        int height = print.getHeight() + 100;
        byte[] rgb = new byte[width * height * 3];
        Arrays.fill(rgb, (byte) 255);
        for (int y = 0; y < print.getHeight(); y++) {
            for (int x = 0; x < print.getWidth(); x++) {
                // Three bytes per pixel, shifted 50 right and 50 down; pixel (0,0) lands at byte
                // (50 * width + 50) * 3.
                int i = ((y + 50) * width + x + 50) * 3;
                int c = print.getRGB(x, y);
                // getRGB packs the pixel as ARGB; the byte casts keep red, green and blue in that
                // order.
                rgb[i] = (byte) (c >> 16);
                rgb[i + 1] = (byte) (c >> 8);
                rgb[i + 2] = (byte) c;
            }
        }
        Mat upright = new Mat(height, width, CvType.CV_8UC3);
        // put fills the Mat row by row from (0,0) with the whole buffer.
        upright.put(0, 0, rgb);
        Mat frame = new Mat();
        Core.rotate(upright, frame, Core.ROTATE_90_COUNTERCLOCKWISE); // the camera sensor's orientation

        // The processing region is the whole turned frame.
        FrameProcessor processor = new FrameProcessor(RuntimeEnvironment.getApplication(), new Rect(0, 0, frame.cols(), frame.rows()));
        // The same frame goes in three times: the first two reads leave the stamp PROCESSING, the
        // third gives PROCESSED.
        assertEquals(STAMP_PROCESSING, processor.processFrame(frame, frame, true));
        assertEquals(STAMP_PROCESSING, processor.processFrame(frame, frame, true));
        assertEquals(STAMP_PROCESSED, processor.processFrame(frame, frame, true));
        // The code read from the picture is the same string the Crockford validator accepts above.
        assertEquals("4KMT7M2Q9X1B", processor.getLabelAuthProgress().getStampHRC());
    }
}
