package com.belnovik.access.srp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * This contains all the common methods and definitions for SRP protocol. A single instance should
 * be initialized using the {@link SRPCommon#init()} method or
 * {@link SRPCommon#init(BigInteger, BigInteger, String)} method if special
 * values and/or hash methods are required.
 *
 * @see SRPCommon#init() SRPCommon#init(BigInteger, BigInteger, String)
 */
public class SRPCommon {
    /**
     * The default generator is 2.
     */
    private static final BigInteger g_default = BigInteger.valueOf(2L);
    /**
     * The default modulus, parsed from hex. init() uses it without the bit-length check that
     * init(N, g, methodName) applies.
     */
    private static final BigInteger N_default = new BigInteger("AC6BDB41" +
            "324A9A9B" +
            "F166DE5E" +
            "1389582F" +
            "AF72B665" +
            "1987EE07" +
            "FC319294" +
            "3DB56050" +
            "A37329CB" +
            "B4A099ED" +
            "8193E075" +
            "7767A13D" +
            "D52312AB" +
            "4B03310D" +
            "CD7F48A9" +
            "DA04FD50" +
            "E8083969" +
            "EDB767B0" +
            "CF609517" +
            "9A163AB3" +
            "661A05FB" +
            "D5FAAAE8" +
            "2918A996" +
            "2F0B93B8" +
            "55F97993" +
            "EC975EEA" +
            "A80D740A" +
            "DBF4FF74" +
            "7359D041" +
            "D5C33EA7" +
            "1D281E44" +
            "6B14773B" +
            "CA97B43A" +
            "23FB8016" +
            "76BD207A" +
            "436C6481" +
            "F1D2B907" +
            "8717461A" +
            "5B9D32E6" +
            "88F87748" +
            "544523B5" +
            "24B0D57D" +
            "5EA77A27" +
            "75D2ECFA" +
            "032CFBDB" +
            "F52FB378" +
            "61602790" +
            "04E57AE6" +
            "AF874E73" +
            "03CE5329" +
            "9CCC041C" +
            "7BC308D8" +
            "2A5698F3" +
            "A8D0C382" +
            "71AE35F8" +
            "E9DBFBB6" +
            "94B5C803" +
            "D89F7AE4" +
            "35DE236D" +
            "525F5475" +
            "9B65E372" +
            "FCD68EF20" +
            "FA7111F9" +
            "E4AFF73", 16);
    private static final String HASH_METHOD = "SHA-256";
    /**
     * Caps the size of the private values a and b at 256 bits, whatever the size of N.
     */
    private static final int PRIVATE_KEY_BITS = 256;

    /**
     * These fields are public and writable. Setting N or g directly skips the bit-length check in
     * init.
     */
    public BigInteger N = N_default;
    public BigInteger g = g_default;
    /**
     * One digest is shared by every computation in this instance, and MessageDigest is not
     * thread-safe, so concurrent calls on one instance can mix their inputs. It is null until
     * init, so any hash before then throws NullPointerException.
     */
    private MessageDigest hashMethod;

    /**
     * Initialize the class with the defaults. After calling this method all calculations of u, k and
     * other internal will be done with those values.
     *
     * @return true if the initialization was successful, false otherwise
     * @see SRPCommon#init(BigInteger, BigInteger, String)
     */
    public boolean init() {
        try {
            hashMethod = MessageDigest.getInstance(HASH_METHOD);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        return true;
    }

    /**
     * Initialize the class with custom variables. After calling this method all calculations of u, k
     * and other internal will be done with those values. If the bitLength of N is not a multiple of
     * 8, the call has no effect and returns false.
     *
     * @param N          the prime number to be used. If the bitLength is not a multiple of 8
     *                   then the initialization fails
     * @param g          the generator
     * @param methodName the name of the hash method to be used. If not supported, false is returned
     * @return true if the initialization was successful, false otherwise
     */
    public boolean init(BigInteger N, BigInteger g, String methodName) {
        // The check comes before any assignment, so a rejected N leaves N and g unchanged.
        if (N.bitLength() % 8 != 0)
            return false;

        // N and g are set before the hash lookup. If the name is unknown, the call returns false
        // but the new N and g stay in place.
        this.N = N;
        this.g = g;

        try {
            hashMethod = MessageDigest.getInstance(methodName);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        return true;
    }

    /**
     * @return the hashMethod which is being used in the internal calculations.
     */
    public MessageDigest getHashMethod() {
        return hashMethod;
    }

    /**
     * Generate a random number to be used as a private key. The number has at most
     * min(N.bitLength(), 256) bits, is at least 2^(minBits - 1) and at most N - 1.
     *
     * @return the generated number
     */
    public BigInteger generateRandom() {

        // Worked example: for a 2048-bit N, maxBits = 256 and minBits = min(2047, 256) = 256,
        // giving the range [2^255, N-1] with the top bit set. For a 128-bit N, maxBits = 128 and
        // minBits = 127, giving [2^126, N-1].
        int minBits = N.bitLength() - 1;
        int maxBits = N.bitLength() > PRIVATE_KEY_BITS ? PRIVATE_KEY_BITS : N.bitLength();
        minBits = minBits > maxBits ? maxBits : minBits;
        BigInteger minRange = BigInteger.ONE.shiftLeft(minBits - 1);
        BigInteger maxRange = N.subtract(BigInteger.ONE);
        BigInteger nexta;
        SecureRandom random = new SecureRandom();

        // new BigInteger(maxBits, random) is uniform over [0, 2^maxBits - 1]. Out-of-range draws
        // are redrawn; when the top bit is required, about half are rejected, so two draws are
        // expected on average.
        do {
            nexta = new BigInteger(maxBits, random);
        } while (!(nexta.compareTo(maxRange) <= 0 && nexta.compareTo(minRange) >= 0));

        return nexta;
    }

    /**
     * Check if the given value is zero modulo N.
     *
     * @param a is the value that should be examined
     * @return true if a mod N is zero, false otherwise
     */
    public boolean isZero(BigInteger a) {
        // mod always returns a value in [0, N-1], so negative inputs are handled. It throws
        // ArithmeticException if N is not positive.
        BigInteger n = a.mod(N);
        return n.equals(BigInteger.ZERO);
    }

    /**
     * Generate the session Key Ks from S. The following formula is used in the computation:
     *
     * <pre>K = H(PAD(S))</pre>
     *
     * @param S is the session key
     * @return the Ks as a byte array
     */
    public byte[] computeK(BigInteger S) {
        // Padding S to the width of N keeps the hash input length fixed, however many leading zero
        // bytes S has.
        return getHashMethod().digest(pad(S));
    }

    /**
     * Compute the k value using the N and g values. The following formula is used in the computation:
     *
     * <pre>k = H(PAD(N) | PAD(g))</pre>
     *
     * @return the value of k
     */
    public byte[] computek() {
        // digest() resets the shared digest, so the next computation starts from an empty state.
        getHashMethod().update(pad(N));
        getHashMethod().update(pad(g));
        return getHashMethod().digest();
    }

    /**
     * Compute the u value using the A and B values. The following formula is used in the computation:
     *
     * <pre>u = H(PAD(A) | PAD(B))</pre>
     *
     * @param A the g^a value, the public key for a
     * @param B the k*v + g^b value, the public key for b
     * @return the value of u
     */
    public byte[] computeu(BigInteger A, BigInteger B) {
        getHashMethod().update(pad(A));
        getHashMethod().update(pad(B));
        return getHashMethod().digest();
    }

    /**
     * Compute the u value using the A and B values. The following formula is used in the computation:
     *
     * <pre>u = H(PAD(A) | PAD(B))</pre>
     *
     * <p>This method is identical with {@link SRPCommon#computeu(BigInteger, BigInteger)} except that
     * the u is returned as a BigInteger reduced modulo N.
     *
     * @param A the g^a value, the public key for a
     * @param B the k*v + g^b value, the public key for b
     * @return the value of u
     */
    public BigInteger computeU(BigInteger A, BigInteger B) {
        return new BigInteger(1, computeu(A, B)).mod(N);
    }

    /**
     * Compute the M1 value using the given components. The following equation is used for the
     * computation:
     *
     * <pre>
     * M1 = H(H(N) xor H(g) | s | PAD(A) | PAD(B) | Ks)
     * </pre>
     *
     * @param s  the salt value
     * @param A  the g^a value, the public key for a
     * @param B  the k*v + g^b value, the public key for b
     * @param Ks the session key
     * @return the value of M1
     */
    public byte[] computeM1(byte[] s, BigInteger A, BigInteger B, byte[] Ks) {
        // The helper call must come before the first update. digest(byte[]) absorbs any pending
        // input and then resets, so calling it later would discard N, g and s from this hash.
        byte[] hNg = computeHashNXorHashG();
        getHashMethod().update(hNg);
        getHashMethod().update(s);
        getHashMethod().update(pad(A));
        getHashMethod().update(pad(B));
        getHashMethod().update(Ks);
        return getHashMethod().digest();
    }

    /**
     * Compute the M2 value using
     *
     * <pre>M2 = H(PAD(A) | M1 | Ks)</pre>
     *
     * @param A  the g^a value, the public key for a
     * @param M1 the provided M1 from the generator
     * @param Ks the session key
     * @return the value of M2
     */
    public byte[] computeM2(BigInteger A, byte[] M1, byte[] Ks) {
        getHashMethod().update(pad(A));
        getHashMethod().update(M1);
        getHashMethod().update(Ks);
        return getHashMethod().digest();
    }

    private byte[] computeHashNXorHashG() {
        byte[] n = getHashMethod().digest(pad(N));
        byte[] g = getHashMethod().digest(pad(this.g));
        // Both hashes come from the same algorithm, so they have the same length.
        byte[] xor = new byte[n.length];
        for (int i = 0; i < n.length; i++) {
            xor[i] = (byte) (n[i] ^ g[i]);
        }

        return xor;
    }


    /**
     * Pad with zeroes of the left part of the incoming BigInteger up to bitLength(N). This is
     * required because the BigInteger class masks off the zero prefix. The values of k, u, B, M1 must
     * be created as padded values.
     *
     * @param n the N value to be padded
     * @return the padded value of the BigInteger
     */
    public byte[] pad(BigInteger n) {
        // len = N.bitLength()/8. Example: for a 2048-bit N, len = 256 and N.toByteArray() has 257
        // bytes, including a sign byte. A 257-byte value is reduced to 256 bytes, and a 100-byte
        // value is copied right-aligned behind 156 zero bytes.
        byte[] bytes = n.toByteArray();
        int len = N.bitLength() / 8;
        byte[] padded = new byte[len];

        if (bytes.length == N.toByteArray().length)
            return removeFirstZero(n.toByteArray());
        else
            System.arraycopy(bytes, 0, padded, len - bytes.length, bytes.length);
        return padded;
    }

    /**
     * This method removes the leading 0 from the BigInteger#toByteArray method. This is needed as the
     * BigInteger class adds a leading 0 byte when the highest bit is set, in order to avoid
     * negatives.
     *
     * @param n the bytes to be processed
     * @return the processed bytes
     */
    private static byte[] removeFirstZero(byte[] n) {
        // toByteArray adds at most one sign byte, so removing one zero byte is enough.
        if (n[0] == 0) {
            byte[] trimmed = new byte[n.length - 1];
            System.arraycopy(n, 1, trimmed, 0, trimmed.length);
            return trimmed;
        } else
            return n;
    }

}
