/*
 * Loads a fixed set of typed values from Android resources once, at construction, and keys them by
 * attribute descriptor. A subclass supplies the attribute list through getResourceAttributes. The
 * constructor copies each attribute's type pair and default into maps. It then builds a fully
 * qualified resource name for each attribute, looks it up, and reads it with the reader chosen by
 * type and subtype. A missing resource, or a type pair that matches no reader, is stored as null,
 * and subclasses fall back to attributeDefaultValue in that case.
 */
package com.belnovik.ssavp.sclib.resources;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Pair;
import android.util.TypedValue;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class ResourcesDescriptor<T extends ResourceAttributes> {

    // Maps each descriptor to its (type, subType) pair. Its key set drives the lookup loop, so it
    // must be filled before the second loop runs.
    protected final HashMap<String, Pair<Class<?>, Class<?>>> attributeType;
    protected final HashMap<String, Object> attributeDefaultValue;
    // Holds the resolved values, one entry per descriptor. An entry is null where the resource was
    // absent or its type pair matched no reader.
    protected final HashMap<String, Object> attributeValue;
    protected final String descriptorClassifier;

    protected ResourcesDescriptor(Resources resources, String descriptorClassifier, String packageName) {
        this.attributeType = new HashMap<>();
        this.attributeDefaultValue = new HashMap<>();
        this.attributeValue = new HashMap<>();
        this.descriptorClassifier = descriptorClassifier;
        // The subclass override runs before the subclass constructor body, so
        // getResourceAttributes must not depend on subclass fields. A repeated descriptor
        // overwrites the earlier entry.
        for (T attr : getResourceAttributes()) {
            this.attributeType.put(attr.getDescriptor(),
                    new Pair<Class<?>, Class<?>>(attr.getType(), attr.getSubType()));
            this.attributeDefaultValue.put(attr.getDescriptor(), attr.getDefaultValue());
        }

        //Now we get the real values for the resources and store them in attributeValue
        for (String name : attributeType.keySet()) {

            attributeValue.put(
                    name,
                    getValueFromDescriptor(
                            resources,
                            name,
                            attributeType.get(name),
                            packageName));
        }
    }

    protected abstract List<? extends T> getResourceAttributes();


    protected String getDescriptorPrefix() {
        return descriptorClassifier + "_";
    }

    private Object getValueFromDescriptor(Resources resources, String descriptor, Pair<Class<?>, Class<?>> type, String packageName) {
        String qualifiedName = getResourceFQN(descriptor, type.first, packageName);

        // getIdentifier with a fully qualified name and a null type and package returns 0 when
        // nothing matches.
        int id = resources.getIdentifier(qualifiedName, null, null);
        if (id == 0) {//If we can't find it we just return null
            return null;
        }

        Object value = null;
        // subType is read only when type is Array or Integer, so String and Boolean attributes may
        // carry a null subtype.
        if (type.first.equals(Array.class)) { //is an array
            if (type.second.equals(Float.TYPE) || type.second.equals(Float.class)) { //is a float array
                value = getFloatArrayFromDescriptor(resources, id);
            } else if (type.second.equals(Integer.TYPE) || type.second.equals(Integer.class)) { //is int array
                value = getIntegerArrayFromDescriptor(resources, id);
            } else if (type.second.equals(String.class)) { //is a string array
                value = resources.getStringArray(id);
            }
        } else if (type.first.equals(Integer.class)) {
            // An Integer type with a Float subtype still looks in the integer resource class, but
            // reads the raw value as a float.
            if (type.second.equals(Integer.TYPE) || type.second.equals(Integer.class)) { //is an integer
                value = resources.getInteger(id);
            } else if (type.second.equals(Float.TYPE) || type.second.equals(Float.class)) { //is a float
                value = getFloatFromDescriptor(resources, id);
            }
        } else if (type.first.equals(String.class)) { //is a string
            value = resources.getString(id);
        } else if (type.first.equals(Boolean.class) || type.first.equals(Boolean.TYPE)) { //is a boolean
            value = resources.getBoolean(id);
        }
        return value;
    }

    private String getResourceFQN(String descriptor, Class type, String packageName) {
        // Example: package "pkg", classifier "abc", descriptor "HRC_SIZE" and type Integer give
        // "pkg:integer/abc_HRC_SIZE".
        return packageName + ":" + getResourceClassName(type) + "/" + getDescriptorPrefix() + descriptor;
    }

    private String getResourceClassName(Class type) {
        //Android Resources store boolean as bool objects
        if (Boolean.TYPE.equals(type) || Boolean.class.equals(type))
            return "bool";
        // Array becomes "array", Integer becomes "integer" and String becomes "string".
        return type.getSimpleName().toLowerCase();
    }

    private float getFloatFromDescriptor(Resources resources, int id) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so the final value is read rather than the reference.
        resources.getValue(id, value, true);

        return value.getFloat();
    }

    private float[] getFloatArrayFromDescriptor(Resources resources, int id) {
        TypedArray typedArray = resources.obtainTypedArray(id);
        float[] values = new float[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            // Items that are not floats yield 0.0f.
            values[i] = typedArray.getFloat(i, 0.0f);
        }
        // Returns the TypedArray to the framework pool, after which it must not be used.
        typedArray.recycle();
        return values;
    }

    private int[] getIntegerArrayFromDescriptor(Resources resources, int id) {
        TypedArray typedArray = resources.obtainTypedArray(id);
        int[] values = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++) {
            values[i] = typedArray.getInt(i, 0);
        }
        typedArray.recycle();
        return values;
    }
}
