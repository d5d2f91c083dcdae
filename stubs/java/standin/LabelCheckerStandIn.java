/*
 * Stand-in for the OVI label checker of the native library "ssavp" (com.belnovik.LabelChecker,
 * reached through the JNI shim stubs/native/ssavp.c). The maker's OVI colour-shift analysis has no
 * served equivalent, so this is a plain stand-in: shots are accepted and dropped, progress stays
 * at 0 with no angle ranges asked for, there are no statistics, and the verdict is always
 * UNRELIABLE (code 2), never GENUINE.
 */
package standin;

import com.belnovik.LabelChecker;

public final class LabelCheckerStandIn {

    /** LabelChecker's code for an UNRELIABLE verdict. */
    private static final int UNRELIABLE = 2;

    private LabelCheckerStandIn() {
    }

    public static void init(LabelChecker owner) {
    }

    public static void startAnalysis(LabelChecker owner) {
    }

    public static void shot(LabelChecker owner, float angle, int oviRgb, int refRgb) {
    }

    public static void endAnalysis(LabelChecker owner) {
    }

    /** [progress 0..100, min1, max1, ...]: no progress and no ranges. */
    public static int[] progress(LabelChecker owner) {
        return new int[]{0};
    }

    public static double[] statistics(LabelChecker owner) {
        return new double[0];
    }

    public static int check(LabelChecker owner) {
        return UNRELIABLE;
    }
}
