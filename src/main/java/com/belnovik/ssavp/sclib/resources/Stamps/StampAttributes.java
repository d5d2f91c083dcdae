/*
 * Lists the stamp settings a StampDescriptor reads, one enum constant per setting. Each constant
 * carries its resource entry name, the pair of classes that picks the resource class and reader,
 * and a fallback value used when the resource is absent. The descriptor string of every constant
 * equals the constant's own name. The boxed class of each fallback matches the cast its
 * StampDescriptor getter applies, for example Float for SCALING_FACTOR and float[] for QR_POINTS.
 */
package com.belnovik.ssavp.sclib.resources.Stamps;

import com.belnovik.ssavp.sclib.resources.ResourceAttributes;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

public enum StampAttributes implements ResourceAttributes {
    MAX_HRC_AREA_SIZE_IN_PIXELS("MAX_HRC_AREA_SIZE_IN_PIXELS",
            Integer.class,
            Integer.TYPE,
            160000),
    HRC_SIZE("HRC_SIZE",
            Integer.class,
            Integer.TYPE,
            12),
    /**
     * String attributes take a null subtype because the reader ignores subType for String.
     */
    HRC_CHECKSUM_TYPE("HRC_CHECKSUM_TYPE",
            String.class,
            null,
            "LUHN_ALPHA"),
    HRC_CHECKSUM_INDEX("HRC_CHECKSUM_INDEX",
            Integer.class,
            Integer.TYPE,
            2),

    STATIC_LABEL_QR_CODE("STATIC_LABEL_QR_CODE",
            String.class,
            null,
            "http://www.label.example"),

    /**
     * Array with Float.TYPE is read from an array resource through TypedArray.getFloat. A missing
     * entry keeps this eight-value default.
     */
    QR_POINTS("QR_POINTS",
            Array.class,
            Float.TYPE,
            new float[]{0, 0, 0, 100, 100, 100, 84.625f, 17}),
    OVI_RECT("OVI_RECT",
            Array.class,
            Float.TYPE,
            new float[]{80f, 40f, 100f, 60f}),
    HRC_RECT("HRC_RECT",
            Array.class,
            Float.TYPE,
            new float[]{-25f, -40f, -150f, 140f}),
    WHITE_REF_RECT("WHITE_REF_RECT",
            Array.class,
            Float.TYPE,
            new float[]{0f, 0f, 1f, 1f}),
    OVI_SHAPE("OVI_SHAPE",
            Integer.class,
            Integer.TYPE,
            1),
    /**
     * Looks up an integer resource entry and reads its value as a float. The cast keeps the boxed
     * default a Float, which verifiedCastedFloatObject requires; an Integer default would fail
     * that cast.
     */
    SCALING_FACTOR("SCALING_FACTOR",
            Integer.class,
            Float.TYPE,
            (float) 1),
    FOCAL("FOCAL",
            Integer.class,
            Float.TYPE,
            2642.86f),

    /**
     * The Boolean type maps to the bool resource class.
     */
    HRC_WITH_T_SHAPE("HRC_WITH_T_SHAPE",
            Boolean.class,
            Boolean.TYPE,
            false),

    QR_FRAME_SCALING("QR_FRAME_SCALING",
            Integer.class,
            Float.TYPE,
            0.87f),

    ROTATE_HRC_BY_180_DEGREES("ROTATE_HRC_BY_180_DEGREES",
            Boolean.class,
            Boolean.TYPE,
            true),

    MARKER_POINTS("MARKER_POINTS",
            Array.class,
            Float.TYPE,
            new float[]{-0.5f, -0.5f, -0.5f, +0.5f,
                    +0.5f, +0.5f, +0.5f, -0.5f}),
    HRC_POINTS("HRC_POINTS",
            Array.class,
            Float.TYPE,
            new float[]{-0.56f, +0.85f, +0.56f, +0.85f,
                    +0.56f, +0.58f, -0.56f, +0.58f}),
    OVI_POINTS("OVI_POINTS",
            Array.class,
            Float.TYPE,
            new float[]{-0.02f, +0.35f, +0.02f, +0.35f,
                    +0.02f, +0.30f, -0.02f, +0.30f}),
    WHITE_REF_POINTS("WHITE_REF_POINTS",
            Array.class,
            Float.TYPE,
            new float[]{-0.6f, -0.65f, -0.5f, -0.65f,
                    -0.5f, -0.70f, -0.6f, -0.70f}),
    AR_OFFSET("AR_OFFSET",
            Array.class,
            Float.TYPE,
            new float[]{0f, 0f}),
    /**
     * The only int array attribute. It is read with TypedArray.getInt, which turns non-integer
     * items into 0.
     */
    NS_QR_MASK("NS_QR_MASK",
            Array.class,
            Integer.TYPE,
            new int[]{-1, -1, -1, -1});

    /**
     * Resource entry name, appended after the classifier prefix.
     */
    private final String descriptor;
    private final Class<?> type;
    private final Class<?> subType;
    private final Object defaultValue;

    StampAttributes(String description, Class<?> type, Class<?> subType, Object defaultValue) {
        this.descriptor = description;
        this.type = type;
        this.subType = subType;
        this.defaultValue = defaultValue;

    }

    @Override
    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public Class<?> getSubType() {
        return subType;
    }

    @Override
    public List<? extends ResourceAttributes> attributeValues() {
        // Returns every constant, whichever constant it is called on.
        return Arrays.asList(values());
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }
}
