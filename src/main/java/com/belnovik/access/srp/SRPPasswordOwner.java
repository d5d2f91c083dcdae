package com.belnovik.access.srp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * This represents all the methods that an owner side should implement to play its role in the
 * protocol. Please note that the methods of this class must be called in the order they appear.
 *
 * @see SRPCommon
 */
public class SRPPasswordOwner {
    /**
     * This holds all the common methods for the SRP protocol.
     */
    private SRPCommon srpCommon = new SRPCommon();

    /**
     * This method initializes the client with the default values both for constants and for
     * algorithms. Please check {@link SRPCommon#init()}
     *
     * @return true on successful initialization
     * @see SRPCommon#init()
     */
    public boolean init() {
        // Must run before any computation here; otherwise the shared digest is null and every hash
        // throws NullPointerException.
        return srpCommon.init();
    }

    /**
     * This method initialize the client with some custom constants and hash methods. Please check
     * {@link SRPCommon#init(BigInteger, BigInteger, String)}.
     *
     * @param N          the prime to be used for the calculation. Its bit length must be a
     *                   multiple of 8.
     * @param g          the generator to be used.
     * @param hashMethod the name of the hash method. For available modes please check
     *                   {@link java.security.MessageDigest} class.
     * @return true on successful initialization, false otherwise.
     * @see SRPCommon#init(BigInteger, BigInteger, String)
     */
    public boolean init(BigInteger N, BigInteger g, String hashMethod) {
        return srpCommon.init(N, g, hashMethod);
    }

    /**
     * Calculates x = H(s | H(p)), the private key of the verifier.
     *
     * @param s the value placed before the inner hash
     * @param p the value that is hashed first
     * @return the calculated {@code x}
     */
    public byte[] computex(byte[] s, byte[] p) {
        // x = H(s | H(p)). The inner digest() resets the shared digest, so the outer hash starts
        // clean with s followed by H(p).
        MessageDigest hashMethod = srpCommon.getHashMethod();
        hashMethod.update(p);
        byte[] bytesIP = hashMethod.digest();

        hashMethod.update(s);
        hashMethod.update(bytesIP);
        return hashMethod.digest();
    }

    /**
     * Generates the random private value {@code a}.
     *
     * @return the generated {@code a}
     */
    public BigInteger computea() {
        // The result lies in [2^(minBits-1), N-1]; see SRPCommon.generateRandom.
        return srpCommon.generateRandom();
    }

    /**
     * Computes the A's value (g^a) out of the {@code a} and the generator g.
     *
     * @param a the value of the a (usually a random number)
     * @return the computed A
     */
    public BigInteger computeA(BigInteger a) {
        // A = g^a mod N, always in [0, N-1].
        return srpCommon.g.modPow(a, srpCommon.N);
    }

    /**
     * Computes the v = g^x from the value of {@code x}. See the
     * {@link SRPPasswordOwner#computex(byte[], byte[])} method.
     *
     * @param x the {@code x} value
     * @return the computed {@code v}
     */
    public BigInteger computev(byte[] x) {
        // Signum 1 reads the hash as unsigned, keeping the exponent non-negative.
        BigInteger y = new BigInteger(1, x);
        return srpCommon.g.modPow(y, srpCommon.N);
    }

    /**
     * Validates the B received by the Verifier, by ensuring that B is not zero modulo N.
     *
     * @param B the B value received by the Verifier
     * @return true if B is valid, false otherwise
     */
    public boolean validateB(BigInteger B) {
        // A B that is 0 mod N must stop the protocol before S is computed.
        return !srpCommon.isZero(B);
    }

    /**
     * Computes the u = H(PAD(A) | PAD(B)).
     *
     * @param A is the A value calculated before
     * @param B is the B value received by the verifier
     * @return the computed u
     */
    public BigInteger computeu(BigInteger A, BigInteger B) {
        return srpCommon.computeU(A, B);
    }

    /**
     * Check the computed u. If it is zero, then the protocol must stop.
     *
     * @param u is the computed u
     * @return true if u is valid, false otherwise
     */
    public boolean validateu(BigInteger u) {
        // The protocol must also stop if u is 0 mod N; otherwise S would no longer depend on x.
        return !srpCommon.isZero(u);
    }

    /**
     * Computes the session key from the given parameters.
     *
     * <p>S = (B - (g^x)*k)^(a + (u*x))
     *
     * @param B the B value received by the Verifier
     * @param x the computed {@code x} value
     * @param a the a value used to create the A
     * @param u the scrambling parameter
     * @return the session key S
     */
    public BigInteger computeS(BigInteger B, BigInteger x, BigInteger a, BigInteger u) {
        // The exponent a + u*x is not reduced; modPow accepts exponents of any size.
        BigInteger aux = u.multiply(x).add(a);
        // k is recomputed from N and g on every call.
        BigInteger k = new BigInteger(1, srpCommon.computek());

        // B - k*g^x can be negative, and mod N brings it into [0, N-1] before the power. Example
        // with N = 23: 5 - 40 = -35, and -35 mod 23 = 11.
        return B.subtract(((srpCommon.g).modPow(x, srpCommon.N)).multiply(k))
                .mod(srpCommon.N).modPow(aux, srpCommon.N);
    }

    /**
     * Compute the K session key.
     *
     * <p>The equation for the Ks computation is:
     *
     * <p>K = H(S)
     *
     * @param S the S value computed from the Owner.
     * @return the Ks
     */
    public byte[] computeK(BigInteger S) {
        return srpCommon.computeK(S);
    }

    /**
     * Computes the M1 value which is the match to confirm the session key.
     *
     * <p>The equation for M1 is:
     *
     * <p>M1 = H(H(N) xor H(g) | s | A | B | Ks)
     *
     * @param s the salt value
     * @param A the A public key send by the Owner
     * @param B the B public key send by the Verifier
     * @param K the K computed at the Owner side, before
     * @return the M1 value computed at the Owner side
     */
    public byte[] computeM1(byte[] s, BigInteger A, BigInteger B, byte[] K) {
        return srpCommon.computeM1(s, A, B, K);
    }

    /**
     * Compute the M1 value and compare it with the given one.
     *
     * <p>The M1 computation is done using the following equation:
     *
     * <p>M1 = H(H(N) xor H(g) | s | A | B | Ks)
     *
     * @param s  the salt value
     * @param A  the A public key send by the Owner
     * @param B  the B public key send by the Verifier
     * @param K  the K computed at the Owner side, before
     * @param M1 the M1 value to compare with
     * @return true if the computed M1 equals the given one
     */
    public boolean validateM1(byte[] s, BigInteger A, BigInteger B, byte[] K, byte[] M1) {
        // Arrays.equals returns false for a null M1 or one of a different length; it does not
        // throw.
        return Arrays.equals(srpCommon.computeM1(s, A, B, K), M1);
    }

    /**
     * Compute a M2 value for confirming that the session key is the same at both ends.
     *
     * <p>The computation of M2 is done using the following:
     *
     * <p>M2 = H(A | M1 | K)
     *
     * @param A  the A public value we send to the Verifier
     * @param M1 the M1 computed by the Owner
     * @param K  the K computed at the Owner side
     * @return the M2 value
     */
    public byte[] computeM2(BigInteger A, byte[] M1, byte[] K) {
        return srpCommon.computeM2(A, M1, K);
    }

    /**
     * Compute the M2 value and compare it to the one provided.
     *
     * <p>The computation of M2 is done using the following:
     *
     * <p>M2 = H(A | M1 | K)
     *
     * @param A  the A public value sent to the Verifier
     * @param M1 the M1 computed by the Owner
     * @param K  the K computed at the Owner side
     * @param M2 the M2 received by the Verifier
     * @return true if the received M2 equals the computed value from the owner
     */
    public boolean validateM2(BigInteger A, byte[] M1, byte[] K, byte[] M2) {
        // A null M2 or one of a different length compares unequal.
        return Arrays.equals(srpCommon.computeM2(A, M1, K), M2);
    }

}
