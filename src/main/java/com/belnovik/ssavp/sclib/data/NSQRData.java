/*
 * Plain serializable holder for seven values describing a scanned QR code, filled by the
 * constructor and changed only through the setters. LocalProductInfo keeps one by reference and
 * its copy constructor shares it, so setter calls on that instance are seen by both the original
 * and the copy.
 */
package com.belnovik.ssavp.sclib.data;

import java.io.Serializable;

/**
 * NSQR data model class
 */
public class NSQRData implements Serializable {

    /**
     * No value is checked or normalised; nulls and any numbers pass through exactly as given.
     */
    private double rasterSize;
    private double sharpness;
    private String qrCode;
    private int qrWidth;
    private int qrHeight;
    private String qrEcl;
    private String nsData;

    // Constructor
    public NSQRData(double rasterSize, double sharpness, String qrCode, int qrWidth, int qrHeight, String qrEcl, String nsData) {
        // Arguments map one to one onto the fields in declaration order.
        this.rasterSize = rasterSize;
        this.sharpness = sharpness;
        this.qrCode = qrCode;
        this.qrWidth = qrWidth;
        this.qrHeight = qrHeight;
        this.qrEcl = qrEcl;
        this.nsData = nsData;
    }

    /**
     * toString() method
     */
    @Override
    public String toString() {
        // Width and height are ints but are printed inside single quotes like the string fields,
        // e.g. qrWidth='21'.
        return "NSQRData{" +
                "rasterSize=" + rasterSize +
                ", sharpness=" + sharpness +
                ", qrCode='" + qrCode + '\'' +
                ", qrWidth='" + qrWidth + '\'' +
                ", qrHeight='" + qrHeight + '\'' +
                ", qrEcl='" + qrEcl + '\'' +
                ", nsData='" + nsData + '\'' +
                '}';
    }

    // getter and setter methods
    public double getRasterSize() {
        return rasterSize;
    }

    public void setRasterSize(double rasterSize) {
        this.rasterSize = rasterSize;
    }

    public double getSharpness() {
        return sharpness;
    }

    public void setSharpness(double sharpness) {
        this.sharpness = sharpness;
    }

    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public int getQrWidth() {
        return qrWidth;
    }

    public void setQrWidth(int qrWidth) {
        this.qrWidth = qrWidth;
    }

    public int getQrHeight() {
        return qrHeight;
    }

    public void setQrHeight(int qrHeight) {
        this.qrHeight = qrHeight;
    }

    public String getQrEcl() {
        return qrEcl;
    }

    public void setQrEcl(String qrEcl) {
        this.qrEcl = qrEcl;
    }

    public String getNsData() {
        return nsData;
    }

    public void setNsData(String nsData) {
        this.nsData = nsData;
    }
}
