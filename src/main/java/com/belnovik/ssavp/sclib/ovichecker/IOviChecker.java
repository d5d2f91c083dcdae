package com.belnovik.ssavp.sclib.ovichecker;

import com.belnovik.ssavp.sclib.exporter.IScanExporter;

import java.util.Arrays;

public interface IOviChecker extends IScanExporter {

    /**
     * Define the labels authentification state.
     */
    public enum OVICheckResults {
        /**
         * The labels are authentic, the color of is changing, depending on the
         * viewing angle.
         */
        GENUINE,
        /**
         * The labels are not authentic, the colors has not been changed through
         * all the test.
         */
        FAKE,
        /**
         * The labels authentification cannot be determined.
         */
        UNRELIABLE
    }

    /**
     * A progress value plus the angle ranges that still need shots. The ranges array is stored as
     * given and may be null, and HueChecker hands in shared static arrays, so holders must not
     * modify it.
     */
    public static class OVIProgress {
        private final int progress;
        private final Range[] ranges;

        public OVIProgress(int progress, Range[] ranges) {
            super();
            this.progress = progress;
            this.ranges = ranges;
        }

        public Range[] getRanges() {
            return ranges;
        }

        public int getProgress() {
            return progress;
        }

        @Override
        public String toString() {
            // Arrays.toString, hashCode and equals all accept a null ranges array.
            return progress + "," + Arrays.toString(ranges);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + progress;
            result = prime * result + Arrays.hashCode(ranges);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            OVIProgress other = (OVIProgress) obj;
            if (progress != other.progress)
                return false;
            // Compares the ranges element by element, not by array identity.
            if (!Arrays.equals(ranges, other.ranges))
                return false;
            return true;
        }
    }

    /**
     * Determines whether the labels are genuine.
     */
    public OVICheckResults getGenuineness();

    /**
     * Returns the progression of the OVI Analysis.
     */
    public OVIProgress getProgress();
}
