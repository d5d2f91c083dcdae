/*
 * Exercises the OVI checkers that OviCheckerFactory builds and the HTML scan exporter, feeding
 * each a series of ShotResults between startAnalysis and endAnalysis. The helper shot builds a
 * shot from a viewing angle and a hue. The helper verdict runs one whole analysis and returns the
 * checker's genuineness. The hue test calls verdict four times on one checker, and each call
 * starts a new analysis. The exporter test writes files to Robolectric's external storage, then
 * reads back the page and the images.
 */
package com.belnovik.ssavp.sclib.ovichecker;

import android.graphics.Color;
import android.os.Environment;

import com.belnovik.ssavp.sclib.exporter.IScanExporter;
import com.belnovik.ssavp.sclib.exporter.ScanExporterFactory;
import com.belnovik.ssavp.sclib.exporter.ShotResults;
import com.belnovik.ssavp.sclib.ovichecker.IOviChecker.OVICheckResults;
import com.belnovik.ssavp.sclib.ovichecker.IOviChecker.OVIProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The OVI checkers and the scan exporter, both fed shot by shot. */
@RunWith(RobolectricTestRunner.class)
public class OviCheckerTest {

    /**
     * Saturation 0.6 and value 0.8 are fixed, so hue is the only colour property that varies
     * between shots built here.
     */
    private static ShotResults shot(float angle, float hue) {
        int color = Color.HSVToColor(new float[]{hue, 0.6f, 0.8f});
        // The fourth argument carries the colour as red, green and blue, which the exporter test
        // shows as the bgcolor cell. The last argument is the angle. Frame and corner arrays stay
        // null because these checkers get only colours and angles.
        return new ShotResults(null, null, null, new int[]{Color.red(color), Color.green(color), Color.blue(color)},
                new int[]{250, 250, 250}, angle);
    }

    /** Four shots in each window (pink 0-20°, green 40-90°) plus ignored ones at 30°. */
    private static OVICheckResults verdict(IOviChecker checker, float pinkHue, float greenHue) {
        // Each call opens a fresh analysis on the same checker object.
        checker.startAnalysis();
        for (int i = 0; i < 4; i++) {
            // Pink shots land at 0, 5, 10 and 15 degrees, and green shots at 45, 55, 65 and 75.
            // That gives 12 shots in all, 4 of them at 30 degrees with hue 200.
            checker.addShot(shot(5 * i, pinkHue));
            checker.addShot(shot(30, 200));
            checker.addShot(shot(45 + 10 * i, greenHue));
        }
        // endAnalysis comes before getGenuineness, so the verdict covers every shot added.
        checker.endAnalysis();
        return checker.getGenuineness();
    }

    @Test
    public void hueCheckerJudgesHueShiftBetweenAngles() {
        IOviChecker checker = OviCheckerFactory.createOviChecker(OviCheckerFactory.Type.HUE);
        checker.init();
        // Only the green hue differs between these cases. With pink at 340, green lies 60, 8, 2
        // and 140 degrees further round the hue circle, wrapping past 360.
        assertEquals(OVICheckResults.GENUINE, verdict(checker, 340, 40));
        assertEquals(OVICheckResults.UNRELIABLE, verdict(checker, 340, 348));
        assertEquals(OVICheckResults.FAKE, verdict(checker, 340, 342));
        assertEquals(OVICheckResults.FAKE, verdict(checker, 340, 120));

        // A new analysis with only green-window shots is judged UNRELIABLE even before endAnalysis
        // is called.
        checker.startAnalysis();
        for (int i = 0; i < 5; i++) {
            checker.addShot(shot(60, 40));
        }
        assertEquals(OVICheckResults.UNRELIABLE, checker.getGenuineness());
        checker.addShot(shot(10, 340));
        checker.addShot(shot(20, 340));
        // After two pink shots at 10 and 20 degrees, the expected progress is 75 with the single
        // Range 0-20.
        assertEquals(new OVIProgress(75, new Range[]{new Range(0, 20)}), checker.getProgress());
    }

    @Test
    public void factoryGivesLibraryAndNullCheckers() {
        IOviChecker library = OviCheckerFactory.createOviChecker(OviCheckerFactory.Type.SSAVP);
        library.init();
        // The SSAVP checker answers UNRELIABLE for the very input the HUE checker judges GENUINE.
        assertEquals(OVICheckResults.UNRELIABLE, verdict(library, 340, 40));
        assertEquals(new OVIProgress(0, new Range[0]), library.getProgress());

        // The NULL checker is queried without init and expects null ranges, whereas SSAVP expects
        // an empty array.
        assertEquals(new OVIProgress(0, null), OviCheckerFactory.createOviChecker(OviCheckerFactory.Type.NULL).getProgress());
    }

    @Test
    public void htmlExporterWritesTableAndShotImages() throws Exception {
        // Asserting the native load up front makes a missing OpenCV library fail here, rather than
        // at the first Mat.
        assertTrue(OpenCVLoader.initDebug());
        // 48 rows by 64 columns, three channels, every pixel (255, 128, 0).
        Mat frame = new Mat(48, 64, CvType.CV_8UC3, new Scalar(255, 128, 0));
        // Read as x,y pairs, each array outlines a 20x20 square inside the 64x48 frame: ovi at x
        // 10-30 and ref at x 40-60, both at y 10-30.
        int[] ovi = {10, 10, 30, 10, 30, 30, 10, 30};
        int[] ref = {40, 10, 60, 10, 60, 30, 40, 30};

        IScanExporter exporter = ScanExporterFactory.createScanExporter(ScanExporterFactory.Type.HTML);
        exporter.init();
        exporter.startAnalysis();
        // {255,128,0} becomes the cell '#ff8000' and {0,200,16} becomes '#00c810', as asserted
        // below.
        exporter.addShot(new ShotResults(frame, ovi, ref, new int[]{255, 128, 0}, new int[]{250, 250, 250}, 10f));
        exporter.addShot(new ShotResults(frame, ovi, ref, new int[]{0, 200, 16}, new int[]{250, 250, 250}, 60f));
        exporter.endAnalysis();

        File[] scans = new File(Environment.getExternalStorageDirectory(), IScanExporter.SCAN_EXPORT_FOLDER + "/Scans-2").listFiles();
        assertEquals(1, scans.length);
        // The page file is named "scans-" plus its directory's name plus ".html".
        String page = new String(Files.readAllBytes(new File(scans[0], "scans-" + scans[0].getName() + ".html").toPath()), StandardCharsets.UTF_8);
        // Passing the page as the message prints it when any of the checks fails.
        assertTrue(page, page.contains("<th>OVI Color</th>") && page.contains("bgcolor='#ff8000'") && page.contains("bgcolor='#00c810'")
                && page.contains("<img src='images/qr-1.png' />") && page.trim().endsWith("</html>"));
        // Images are numbered from 0 per shot. File.length is 0 for a missing file, so an absent
        // image fails too.
        for (String image : new String[]{"ovi-0.png", "qr-0.png", "ovi-1.png", "qr-1.png"}) {
            assertTrue(image, new File(scans[0], "images/" + image).length() > 0);
        }
    }
}
