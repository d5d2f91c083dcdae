/*
 * Stand-in for the Reed-Solomon decoder of the native library "ssavp" (com.belnovik.ReedSolomon,
 * reached through the JNI shim stubs/native/ssavp.c). It does the real correction with ZXing's
 * Reed-Solomon decoder: init(primitive, size, base) picks the Galois field, GF(32) with primitive
 * 0x25 and generator base 1 for the app; decode corrects the codeword in place. Symbols are in
 * ZXing's order: data first, the error-correction symbols last, the first symbol being the
 * coefficient of the highest power.
 */
package standin;

import com.belnovik.ReedSolomon;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ReedSolomonStandIn {

    /** The decoder set up by init for each ReedSolomon object. */
    private static final Map<ReedSolomon, ReedSolomonDecoder> DECODERS =
            Collections.synchronizedMap(new WeakHashMap<ReedSolomon, ReedSolomonDecoder>());

    private ReedSolomonStandIn() {
    }

    public static void init(ReedSolomon owner, int primitive, int size, int generatorBase) {
        DECODERS.put(owner, new ReedSolomonDecoder(new GenericGF(primitive, size, generatorBase)));
    }

    /**
     * Corrects the first length symbols of data, of which the last ecSymbols are error-correction
     * symbols; up to ecSymbols / 2 wrong symbols are mended. Returns false, leaving data as it
     * was, when the codeword can't be corrected.
     */
    public static boolean decode(ReedSolomon owner, int[] data, int length, int ecSymbols) {
        int[] codeword = Arrays.copyOf(data, length);
        try {
            DECODERS.get(owner).decode(codeword, ecSymbols);
        } catch (ReedSolomonException e) {
            return false;
        }
        System.arraycopy(codeword, 0, data, 0, length);
        return true;
    }
}
