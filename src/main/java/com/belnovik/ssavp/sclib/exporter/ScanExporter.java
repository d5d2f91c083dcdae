/*
 * Writes one HTML table per analysis session to external storage and saves cropped shot images
 * next to it. startAnalysis creates a timestamped folder and opens the file, addShot adds one
 * nine-cell row and two PNGs for each shot, and endAnalysis closes the table and the file. The
 * htmlOut null checks make each call do nothing when the file could not be opened or after
 * endAnalysis.
 */
package com.belnovik.ssavp.sclib.exporter;

import android.os.Environment;

import java.io.File;
import java.util.Date;

public class ScanExporter extends AbstractHTMLScanExporter {
    private static final String EXPORT_FOLDER = SCAN_EXPORT_FOLDER + "/Scans-2";
    private static final String IMAGES_FOLDER_NAME = "images";

    private File imagesFolder;
    /**
     * Numbers the image files of the current session and is reset to zero in startAnalysis.
     */
    private int shotIndex;

    @Override
    public void init() {
    }

    @Override
    public void startAnalysis() {

        createFiles();

        if (htmlOut != null) {
            printHead();
            printStartTable("Angle", "OVI", "OVI Color", "QR", "QR Color", "R", "G", "B", "H");
        }
        shotIndex = 0;
    }

    /**
     * Add a single shot.
     * Saves the shot images as files and prints the shot description
     * (angle, images, colors, hue) to the HTML log on the fly.
     *
     * @param shotResults results of the shot
     */
    @Override
    public void addShot(ShotResults shotResults) {

        if (htmlOut != null) {
            printResults(shotResults);
        }
        // Counts the shot even when nothing was written, so image numbers follow the shot order.
        shotIndex++;
    }

    @Override
    public void endAnalysis() {

        if (htmlOut != null) {
            printEndTable();
            printTail();
            htmlOut.close();
            // Clearing the writer makes later addShot or endAnalysis calls skip output instead of
            // writing to a closed stream.
            htmlOut = null;
        }
    }

    private void printResults(ShotResults shotResults) {

        // File names depend on shotIndex, so the third shot gives ovi-2.png and qr-2.png.
        String oviShotName = "ovi-" + shotIndex + ".png";
        String qrName = "qr-" + shotIndex + ".png";
        saveImage(shotResults.getOviImage(), new File(imagesFolder, oviShotName));
        saveImage(shotResults.getRefImage(), new File(imagesFolder, qrName));

        printStartRow();
        printAngle(shotResults);
        // The path is relative to the HTML file, which sits in the folder that contains the images
        // folder.
        printImage(IMAGES_FOLDER_NAME + "/" + oviShotName);
        printColor(shotResults.getOviR(), shotResults.getOviG(), shotResults.getOviB());
        printImage(IMAGES_FOLDER_NAME + "/" + qrName);
        printColor(shotResults.getRefR(), shotResults.getRefG(), shotResults.getRefB());
        printColors(shotResults.getOviR(), shotResults.getOviG(), shotResults.getOviB());
        printHue(shotResults);
        printEndRow();
    }

    /**
     * Create subfolder and starts writing into HTML file.
     */
    private void createFiles() {

        String dateString = DATE_FORMAT.format(new Date());

        // The layout is ovi-analysis/Scans-2/<timestamp>/ under external storage, with the images
        // in a subfolder of that timestamp folder.
        File exportFolder = new File(Environment.getExternalStorageDirectory(), EXPORT_FOLDER);

        File scanFolder = new File(exportFolder, dateString);
        if (!scanFolder.exists()) {
            scanFolder.mkdirs();
        }

        imagesFolder = new File(scanFolder, IMAGES_FOLDER_NAME);
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }

        createHTMLWriter(new File(scanFolder, "scans-" + dateString + ".html"));
    }


}
