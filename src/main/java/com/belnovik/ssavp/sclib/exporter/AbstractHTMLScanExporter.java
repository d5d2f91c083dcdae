/*
 * Writes an HTML report through one shared PrintWriter, htmlOut, which createHTMLWriter opens and
 * subclasses close. The print helpers only form valid markup when called in order: printHead, then
 * printStartTable, then for each row printStartRow, the cell methods and printEndRow, and finally
 * printEndTable and printTail. Every helper uses htmlOut directly, so callers must first check
 * that it is non-null, since a failed open leaves it null.
 */
package com.belnovik.ssavp.sclib.exporter;

import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public abstract class AbstractHTMLScanExporter extends AbstractScanExporter {
    private static final String TAG = AbstractHTMLScanExporter.class.getSimpleName();

    /**
     * The pattern has no colons or spaces, so its output can be used as a folder or file name.
     */
    protected static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

    /**
     * Null until createHTMLWriter succeeds; subclasses set it back to null after closing it.
     */
    protected PrintWriter htmlOut = null;


    protected void createHTMLWriter(File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opens in append mode, so if a file with this name already exists the new report is
            // written after its old content.
            htmlOut = new PrintWriter(new FileOutputStream(file, true));
        } catch (Exception e) {
            // The failure is logged, not thrown; a null writer tells callers to skip all printing.
            htmlOut = null;
            Log.e(TAG, "startAnalysis failed");
        }
    }

    protected void printHead() {
        htmlOut.println("<html>");
        htmlOut.println("<body>");
    }

    protected void printTail() {
        htmlOut.println("</body>");
        htmlOut.println("</html>");
    }

    protected void printStartTable(String... columns) {
        htmlOut.println("<table border='1'>");
        htmlOut.println("<tr>");
        for (String column : columns) {
            htmlOut.println("<th>" + column + "</th>");
        }
        htmlOut.println("</tr>");
    }

    protected void printEndTable() {
        htmlOut.println("</table>");
    }

    protected void printStartRow() {
        htmlOut.println("<tr>");
    }

    protected void printEndRow() {
        htmlOut.println("</tr>");
    }

    protected void printEmptyCell() {
        htmlOut.print("<td/>");
    }

    protected void printImage(String fileName) {
        htmlOut.print("<td>");
        htmlOut.print("<img src='" + fileName + "' />");
        htmlOut.println("</td>");
    }

    protected void printAngle(ShotResults shotResults) {
        htmlOut.print("<td>");
        // printf uses the default locale, so an angle of 12.34 prints as 12.3 or 12,3 depending on
        // the device.
        htmlOut.printf("%.1f", shotResults.getAngle());
        htmlOut.println("</td>");
    }

    protected void printColor(ShotResults shotResults) {
        printColor(shotResults.getOviR(), shotResults.getOviG(), shotResults.getOviB());
    }

    protected void printColors(ShotResults shotResults) {
        printColors(shotResults.getOviR(), shotResults.getOviG(), shotResults.getOviB());
    }

    protected void printColors(int r, int g, int b) {
        htmlOut.print("<td>");
        htmlOut.print(r);
        htmlOut.println("</td>");

        htmlOut.print("<td>");
        htmlOut.print(g);
        htmlOut.println("</td>");

        htmlOut.print("<td>");
        htmlOut.print(b);
        htmlOut.println("</td>");
    }

    /**
     * Each channel must lie in 0..255 to give exactly two hex digits; for example 255, 128, 0
     * gives bgcolor '#ff8000' with the text 255,128,0.
     */
    protected void printColor(int r, int g, int b) {
        String colorHtml = String.format("%02x%02x%02x", r, g, b);
        htmlOut.println("<td bgcolor='#" + colorHtml + "'>" + r + "," + g + "," + b + "</td>");
    }

    protected void printHue(ShotResults shotResults) {
        printHue(shotResults.getOviR(), shotResults.getOviG(), shotResults.getOviB());
    }

    protected void printHSV(ShotResults shotResults) {
        printHSV(shotResults.getOviR(), shotResults.getOviG(), shotResults.getOviB());
    }

    /**
     * Color.RGBToHSV gives hue in degrees from 0 to 360 and saturation and value from 0 to 1, so
     * pure green 0, 255, 0 prints 120.0000, 1.0000 and 1.0000 in three cells.
     */
    protected void printHSV(int r, int g, int b) {
        float[] hsv = new float[3];
        Color.RGBToHSV(r, g, b, hsv);
        htmlOut.print("<td>");
        htmlOut.printf("%.4f", hsv[0]);
        htmlOut.println("</td>");
        htmlOut.print("<td>");
        htmlOut.printf("%.4f", hsv[1]);
        htmlOut.println("</td>");
        htmlOut.print("<td>");
        htmlOut.printf("%.4f", hsv[2]);
        htmlOut.println("</td>");
    }

    protected void printText(String text) {
        htmlOut.print("<td>");
        htmlOut.print(text);
        htmlOut.println("</td>");
    }

    /**
     * Uses the same conversion as printHSV but writes only the hue cell.
     */
    protected void printHue(int r, int g, int b) {
        float[] hsv = new float[3];
        Color.RGBToHSV(r, g, b, hsv);
        htmlOut.print("<td>");
        htmlOut.printf("%.4f", hsv[0]);
        htmlOut.println("</td>");
    }
}
