package com.belnovik.ssavp.sclib.resources;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public interface ResourceAttributes {
    String getDescriptor();

    Class<?> getType();

    //Sub Type is used when the type of one description is Array or Integer
    Class<?> getSubType();

    /**
     * Returned when no matching resource exists, so its class must match what the getter casts to.
     */
    Object getDefaultValue();

    List<? extends ResourceAttributes> attributeValues();
}
