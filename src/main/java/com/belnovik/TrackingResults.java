package com.belnovik;

/**
 * A helper class that contains all the containers of the results from an extraction.
 */
public class TrackingResults {
    /**
     * A container for the OVI color.
     */
    private int[] oviColor;
    /**
     * A container for the HRC rotation.
     */
    private float hrcRotation;
    /**
     * A container for the location of the OVI item.
     */
    private int[] oviLocation;
    /**
     * A container for the location of the HRC item.
     */
    private int[] hrcLocation;
    /**
     * A container for the location of the reference color.
     */
    private int[] refColorLocation;
    /**
     * A container for the reference color.
     */
    private int[] refColor;
    /**
     * A container for the angle of view of the QR code.
     */
    private float qrAngleOfView;
    /**
     * A container for content of the QR code.
     */
    private String qrCode;
    /**
     * The location of the QR code in the image.
     */
    private int[] qrLocation;

    /**
     * Get the location of the HRC item.
     *
     * @return the location of the HRC item or {@code null} if nothing has been extracted.
     */
    public int[] getHrcLocation() {
        // Returns the stored array itself, not a copy, so changes made by the caller show up in
        // later calls. Nothing in this class assigns the field, so a fresh instance returns null.
        return hrcLocation;
    }

    /**
     * Return the rotation of the HRC item.
     *
     * @return the rotation of the HRC item.
     */
    public float getHrcRotation() {
        // A float field defaults to 0. A result with no HRC extracted therefore reads as rotation
        // 0 and cannot be told apart from a real zero by this value alone.
        return hrcRotation;
    }

    /**
     * Return the color of the OVI item.
     *
     * @return the color of the OVI item or {@code null} if nothing has been extracted.
     */
    public int[] getOviColor() {
        // Like the other array getters, this hands out the stored array itself.
        return oviColor;
    }

    /**
     * Return the location of the OVI item.
     *
     * @return the location of the OVI item or {@code null} if nothing has been extracted.
     */
    public int[] getOviLocation() {
        return oviLocation;
    }

    /**
     * Get the location of the QR code.
     *
     * @return the location of the QR code or {@code null} if nothing has been extracted.
     */
    public int[] getQrLocation() {
        // This is the stored array itself; the caller must not modify it unless it means to change
        // this result.
        return qrLocation;
    }

    /**
     * Return the extracted QR code or {@code null} if nothing has been extracted.
     *
     * @return the extracted QR code or {@code null} if nothing has been extracted.
     */
    public String getQrCode() {
        // A String is immutable, so unlike the array getters the caller cannot alter the stored
        // value.
        return qrCode;
    }

    /**
     * Get the angle of view of the QR code.
     *
     * @return the angle of view.
     */
    public float getQrAngleOfView() {
        // Like the HRC rotation, this is 0 until set.
        return qrAngleOfView;
    }

    /**
     * Return the reference color.
     *
     * @return the reference color or {@code null} if nothing has been extracted.
     */
    public int[] getRefColor() {
        return refColor;
    }

    /**
     * Get the location of the reference color.
     *
     * @return the location of the reference color or {@code null} if nothing has been extracted.
     */
    public int[] getRefColorLocation() {
        return refColorLocation;
    }
}
