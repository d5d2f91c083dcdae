/*
 * An immutable pair of angle bounds that compares and hashes by both values, so equal ranges can
 * serve as map keys or set entries.
 */
package com.belnovik.ssavp.sclib.ovichecker;

/**
 * A range of viewing angles in degrees, both ends inclusive, with value semantics.
 */
public class Range {
    private final int minAngle;
    private final int maxAngle;

    public Range(int minAngle, int maxAngle) {
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
    }

    public int getMinAngle() {
        return minAngle;
    }

    public int getMaxAngle() {
        return maxAngle;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Exact class comparison means an instance of a subclass never equals a Range.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Range other = (Range) obj;
        return minAngle == other.minAngle && maxAngle == other.maxAngle;
    }

    @Override
    public int hashCode() {
        // Weighting the minimum keeps swapped bounds apart: [10,20] hashes to 330 and [20,10] to
        // 630.
        return 31 * minAngle + maxAngle;
    }

    @Override
    public String toString() {
        return "[" + minAngle + "," + maxAngle + "]";
    }
}
