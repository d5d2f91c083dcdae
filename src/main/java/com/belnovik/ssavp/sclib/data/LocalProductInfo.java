package com.belnovik.ssavp.sclib.data;

import java.io.Serializable;
import java.util.Date;

/**
 * local product information
 */
public class LocalProductInfo implements AbstractHistoryItem, Serializable {

    /**
     * A fixed serialVersionUID keeps history that was already stored readable after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 750987203321461742L;

    /**
     * hrc
     */
    private String mHrc = null;

    /**
     * flag if ocr was successful or not
     */
    private boolean ocrSuccessful = false;

    /**
     * barcode
     */
    private String mBarcode;

    /**
     * location
     */
    private double[] mLocation = null;

    /**
     * string for potential product description
     */
    private String mDescription = null;

    /**
     * result for material authentication
     */
    private int materialAuthResult = 0;

    /**
     * verification id
     */
    private String verificationId = null;

    /**
     * authenticity value of nsqr verification
     */
    private int authenticity;

    /**
     * nsqr details
     */
    private NSQRData nsqrData;

    /**
     * date and time of scan
     */
    private final Date mScanDate;


    /**
     * result of verification
     */
    private Result result;

    /**
     * Constructor
     */
    public LocalProductInfo(String hrc, boolean ocrSuccessful, double[] location, int authenticity, NSQRData nsqrData, String barcode) {
        this.mHrc = hrc;
        this.ocrSuccessful = ocrSuccessful;
        this.authenticity = authenticity;
        this.nsqrData = nsqrData;
        this.mLocation = location;
        this.mBarcode = barcode;

        // The scan date is set once, when the object is created, and is final.
        this.mScanDate = new Date();
    }

    /**
     * Copy constructor
     */
    public LocalProductInfo(LocalProductInfo localProductInfo) {
        // Location, nsqrData and date are shared with the source object, not copied.
        this.mHrc = localProductInfo.getHrc();
        this.ocrSuccessful = localProductInfo.isOcrSuccessful();
        this.authenticity = localProductInfo.getAuthenticity();
        this.nsqrData = localProductInfo.getNsqrData();
        this.mLocation = localProductInfo.getLocation();
        this.mScanDate = localProductInfo.getScanDate();
        this.mBarcode = localProductInfo.getBarcode();
        this.result = localProductInfo.getResult();
        this.mDescription = localProductInfo.getDescription();
        this.materialAuthResult = localProductInfo.getMaterialAuthResult();
        this.verificationId = localProductInfo.getVerificationId();
    }

    /**
     * method to get hrc
     */
    public String getHrc() {
        return mHrc;
    }

    /**
     * method to set hrc
     */
    public void setHrc(String hrc) {
        this.mHrc = hrc;
    }

    /**
     * method to get barcode
     */
    public String getBarcode() {
        return mBarcode;
    }

    /**
     * method to set barcode
     */
    public void setBarcode(String barcode) {
        this.mBarcode = barcode;
    }

    /**
     * method to check if ocr was successful
     */
    public boolean isOcrSuccessful() {
        return ocrSuccessful;
    }

    /**
     * method to set ocr status
     */
    public void setOcrSuccessful(boolean ocrSuccessful) {
        this.ocrSuccessful = ocrSuccessful;
    }

    /**
     * method to get location
     */
    public double[] getLocation() {
        return mLocation;
    }

    /**
     * method to set location
     */
    public void setLocation(double[] location) {
        this.mLocation = location;
    }

    /**
     * method to get scan date
     */
    public Date getScanDate() {
        return mScanDate;
    }

    /**
     * method to set description of scanned product
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * method to get description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * method to get material auth result
     */
    public int getMaterialAuthResult() {
        return materialAuthResult;
    }

    /**
     * method to set material auth result
     */
    public void setMaterialAuthResult(int materialAuthResult) {
        this.materialAuthResult = materialAuthResult;
    }

    /**
     * method to get verification id
     */
    public String getVerificationId() {
        return verificationId;
    }

    /**
     * method to set verification id
     */
    public void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    /**
     * method to get authenticity
     */
    public int getAuthenticity() {
        return authenticity;
    }

    /**
     * method to set authenticity
     */
    public void setAuthenticity(int authenticity) {
        this.authenticity = authenticity;
    }

    /**
     * method to get nsqr data
     */
    public NSQRData getNsqrData() {
        return nsqrData;
    }

    /**
     * method to set nsqr data
     */
    public void setNsqrData(NSQRData nsqrData) {
        this.nsqrData = nsqrData;
    }

    /**
     * method to get verification result, GENUINE if none was set
     */
    public Result getResult() {
        // A result that was never set reads as GENUINE.
        return result == null ? Result.GENUINE : result;
    }

    /**
     * method to set verification result
     */
    public void setResult(Result result) {
        this.result = result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof LocalProductInfo) {
            LocalProductInfo otherInfo = (LocalProductInfo) obj;
            // Compares material result, scan date, hrc, verificationId, description and location.
            // If any of these is null here, the object is unequal even to itself. Location must
            // have exactly 2 elements on both sides. OCR flag, authenticity, nsqrData, barcode and
            // result are ignored.
            equal = (getMaterialAuthResult() == otherInfo.getMaterialAuthResult())
                    && (getScanDate() != null && getScanDate().equals(otherInfo.getScanDate()))
                    && (getHrc() != null && getHrc().equals(otherInfo.getHrc()) && (getVerificationId() != null && getVerificationId().equals(otherInfo.getVerificationId())))
                    && (getDescription() != null && getDescription().equals(otherInfo.getDescription()))
                    && ((getLocation() != null) && (getLocation().length == 2) && (otherInfo.getLocation() != null) && (otherInfo.getLocation().length == 2) && (getLocation()[0] == otherInfo.getLocation()[0]) && (getLocation()[1] == otherInfo.getLocation()[1]));
        }
        return equal;
    }

    @Override
    public Type getType() {
        // PRODUCT sends this item to the product buffer and the "product_history" store.
        return Type.PRODUCT;
    }

}
