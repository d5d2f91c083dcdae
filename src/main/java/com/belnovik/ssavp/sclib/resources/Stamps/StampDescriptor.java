/*
 * Exposes one stamp type's settings as typed getters over the values its base class loaded. The
 * factory passes the stamp type id as the classifier, so each entry is looked up as
 * package:class/id_NAME. Each getter passes its enum descriptor to a verifiedCasted helper, which
 * returns the loaded value cast to the getter's return type. When that value is null, the helper
 * returns the enum default instead. All lookups happen in the constructor, so the getters do no
 * resource access.
 */
package com.belnovik.ssavp.sclib.resources.Stamps;

import android.content.res.Resources;

import com.belnovik.ssavp.sclib.resources.ResourcesDescriptor;

import java.util.Arrays;
import java.util.List;

public class StampDescriptor extends ResourcesDescriptor<StampAttributes> {

    /**
     * Example: id "abc" makes getHRCSize read "pkg:integer/abc_HRC_SIZE", or return 12 if that
     * entry is missing.
     */
    public static StampDescriptor makeStampDescriptor(Resources resources, String stampTypeId, String packageName) {
        return new StampDescriptor(resources, stampTypeId, packageName);
    }

    @Override
    protected List<StampAttributes> getResourceAttributes() {
        // Supplies every StampAttributes constant, so each getter's key is present in the base
        // maps.
        return Arrays.asList(StampAttributes.values());
    }

    protected StampDescriptor(Resources resources, String stampDescriptorID, String packageName) {
        super(resources, stampDescriptorID, packageName);
    }

    public int getMaxHRCAreaSizeInPixels() {
        return verifiedCastedIntObject(StampAttributes.MAX_HRC_AREA_SIZE_IN_PIXELS.getDescriptor());
    }

    public String getHRCChecksumType() {
        return verifiedCastedStringObject(StampAttributes.HRC_CHECKSUM_TYPE.getDescriptor());
    }

    public int getHRCSize() {
        return verifiedCastedIntObject(StampAttributes.HRC_SIZE.getDescriptor());
    }

    public int getHRCChecksumIndex() {
        return verifiedCastedIntObject(StampAttributes.HRC_CHECKSUM_INDEX.getDescriptor());
    }

    public String getStaticLabelQRCode() {
        return verifiedCastedStringObject(StampAttributes.STATIC_LABEL_QR_CODE.getDescriptor());
    }

    /**
     * Array getters return the stored array itself. When the resource is missing, that is the
     * array held by the enum constant and shared by every descriptor, so a caller that changes it
     * changes the default.
     */
    public float[] getQRPoints() {
        return verifiedCastedFloatArrayObject(StampAttributes.QR_POINTS.getDescriptor());
    }

    public float[] getOviRect() {
        return verifiedCastedFloatArrayObject(StampAttributes.OVI_RECT.getDescriptor());
    }

    public float[] getHRCRect() {
        return verifiedCastedFloatArrayObject(StampAttributes.HRC_RECT.getDescriptor());
    }

    public float[] getWhiteRefRect() {
        return verifiedCastedFloatArrayObject(StampAttributes.WHITE_REF_RECT.getDescriptor());
    }

    public int getOviShape() {
        return verifiedCastedIntObject(StampAttributes.OVI_SHAPE.getDescriptor());
    }

    public float getScalingFactor() {
        // SCALING_FACTOR and FOCAL are read as floats from integer resource entries.
        return verifiedCastedFloatObject(StampAttributes.SCALING_FACTOR.getDescriptor());
    }

    public float getFocal() {
        return verifiedCastedFloatObject(StampAttributes.FOCAL.getDescriptor());
    }

    public float[] getMarkerPoints() {
        return verifiedCastedFloatArrayObject(StampAttributes.MARKER_POINTS.getDescriptor());
    }

    public float[] getHRCPoints() {
        return verifiedCastedFloatArrayObject(StampAttributes.HRC_POINTS.getDescriptor());
    }

    public float[] getOviPoints() {
        return verifiedCastedFloatArrayObject(StampAttributes.OVI_POINTS.getDescriptor());
    }

    public float[] getWhiteRefPoints() {
        return verifiedCastedFloatArrayObject(StampAttributes.WHITE_REF_POINTS.getDescriptor());
    }

    public float[] getAROffset() {
        return verifiedCastedFloatArrayObject(StampAttributes.AR_OFFSET.getDescriptor());
    }

    public int[] getNSQRMask() {
        return verifiedCastedIntArrayObject(StampAttributes.NS_QR_MASK.getDescriptor());
    }

    /**
     * The unboxing cast throws ClassCastException if the stored or default object is not a
     * Boolean. It throws NullPointerException if both are null, which happens only for a
     * descriptor absent from the maps.
     */
    protected boolean verifiedCastedBooleanObject(String attributeName) {
        Object obj = attributeValue.get(attributeName);
        if (obj == null) {
            return (boolean) attributeDefaultValue.get(attributeName);
        } else {
            return (boolean) obj;
        }
    }

    protected int verifiedCastedIntObject(String attributeName) {
        Object obj = attributeValue.get(attributeName);
        if (obj == null) {
            // Defaults for int attributes are boxed Integer, so the cast unboxes them directly.
            return (int) attributeDefaultValue.get(attributeName);
        } else {
            return (int) obj;
        }
    }

    protected float verifiedCastedFloatObject(String attributeName) {
        Object obj = attributeValue.get(attributeName);
        if (obj == null) {
            // The float reader stores a boxed Float, which matches the Float defaults of the float
            // attributes.
            return (float) attributeDefaultValue.get(attributeName);
        } else {
            return (float) obj;
        }
    }

    /**
     * Reference casts pass null through, so unlike the primitive helpers these return null rather
     * than throw when both values are null.
     */
    protected float[] verifiedCastedFloatArrayObject(String attributeName) {
        Object obj = attributeValue.get(attributeName);
        if (obj == null) {
            return (float[]) attributeDefaultValue.get(attributeName);
        } else {
            return (float[]) obj;
        }
    }

    protected int[] verifiedCastedIntArrayObject(String attributeName) {
        Object obj = attributeValue.get(attributeName);
        if (obj == null) {
            return (int[]) attributeDefaultValue.get(attributeName);
        } else {
            return (int[]) obj;
        }
    }

    protected String verifiedCastedStringObject(String attributeName) {
        Object obj = attributeValue.get(attributeName);
        if (obj == null) {
            return (String) attributeDefaultValue.get(attributeName);
        } else {
            return (String) obj;
        }
    }

    /**
     * Expects the String[] the base class stores for an Array type with a String subtype.
     */
    protected String[] verifiedCastedStringArrayObject(String attributeName) {
        Object obj = attributeValue.get(attributeName);
        if (obj == null) {
            return (String[]) attributeDefaultValue.get(attributeName);
        } else {
            return (String[]) obj;
        }
    }

    /**
     * Boolean values come from bool resource entries.
     */
    public boolean isHrcWithTShape() {
        return verifiedCastedBooleanObject(StampAttributes.HRC_WITH_T_SHAPE.getDescriptor());
    }

    /**
     * A float read from an integer entry, falling back to 0.87f.
     */
    public float getQrFrameScaling() {
        return verifiedCastedFloatObject(StampAttributes.QR_FRAME_SCALING.getDescriptor());
    }

    /**
     * Falls back to true when the bool entry is missing.
     */
    public boolean isRotateHRCBy180Degrees() {
        return verifiedCastedBooleanObject(StampAttributes.ROTATE_HRC_BY_180_DEGREES.getDescriptor());
    }
}
