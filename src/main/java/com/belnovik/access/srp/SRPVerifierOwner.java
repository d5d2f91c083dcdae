package com.belnovik.access.srp;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This represents all the methods that a Verifier should implement to play its role in the
 * protocol. Please note that the methods of this class must be called in the order they appear.
 *
 * @see SRPCommon
 */
public class SRPVerifierOwner {
    /**
     * This holds all the common methods and the calculations for the SRP.
     *
     * @see SRPCommon
     */
    private SRPCommon srpCommon = new SRPCommon();

    /**
     * This method initializes the Verifier with the default values both for constants and for
     * algorithms. Please check {@link SRPCommon#init()}
     *
     * @return true on successful initialization
     * @see SRPCommon#init()
     */
    public boolean init() {
        // Must run before any computation here; otherwise the shared digest is null and hashing
        // throws NullPointerException.
        return srpCommon.init();
    }

    /**
     * This method initialize the Verifier with some custom constants and hash methods. Please check
     * {@link SRPCommon#init(BigInteger, BigInteger, String)}.
     *
     * @param N          the prime to be used for the calculation. Its bit length must be a
     *                   multiple of 8.
     * @param g          the generator to be used.
     * @param hashMethod is the name of the hash method. For available modes please check {@link
     *                   java.security.MessageDigest} class.
     * @return true on successful initialization, false otherwise.
     * @see SRPCommon#init(BigInteger, BigInteger, String)
     */
    public boolean init(BigInteger N, BigInteger g, String hashMethod) {
        return srpCommon.init(N, g, hashMethod);
    }

    /**
     * Checks whether the given A is zero modulo N, which would break the protocol.
     *
     * @param A is the A value send by the Owner
     * @return true if the A is valid, false otherwise
     */
    public boolean validateA(BigInteger A) {
        // If A were 0 mod N, S = (A*v^u)^b would be 0 for every b and the session key would be
        // fixed.
        return !srpCommon.isZero(A);
    }

    /**
     * Generates the random private value {@code b}.
     *
     * @return the generated {@code b}
     */
    public BigInteger computeb() {
        // b lies in [2^(minBits-1), N-1], like a on the owner side.
        return srpCommon.generateRandom();
    }

    /**
     * Computes the {@code B} = k*v + g^b.
     *
     * @param v the value of the v that been generated using the the generator g
     * @param b the b used for the generation for the B.
     * @return the B value
     */
    public BigInteger computeB(BigInteger v, BigInteger b) {
        // k*v is reduced before g^b is added, and the sum is reduced again, so B stays in [0,
        // N-1]. Example with N = 23: 20 + 10 = 30, and 30 mod 23 = 7.
        return (new BigInteger(1, srpCommon.computek())).multiply(v).mod(srpCommon.N)
                .add(srpCommon.g.modPow(b, srpCommon.N)).mod(srpCommon.N);
    }

    /**
     * Compute the u = H(PAD(A) | PAD(B)). This method must be called after the computation of the
     * {@code B}
     *
     * @param A the A value sent by the Owner, must be != 0
     * @param B the B value computed a step earlier
     * @return the computed u
     */
    public BigInteger computeu(BigInteger A, BigInteger B) {
        // This returns u as a BigInteger reduced mod N. It is used as the exponent in computeS.
        return srpCommon.computeU(A, B);
    }

    /**
     * Computes the session key from the given parameters on the Verifier side.
     *
     * <p>S = (A*(v^u))^b
     *
     * @param A the public key of the Owner
     * @param v the {@code v} value
     * @param u scrambling parameter
     * @param b the b value. See {@link SRPVerifierOwner#computeb()}
     * @return the session key S
     */
    public BigInteger computeS(BigInteger A, BigInteger v, BigInteger u, BigInteger b) {
        // A*v^u is reduced mod N before raising to b, which keeps the base below N. The result
        // equals g^(b(a+ux)), the same S the owner computes.
        return A.multiply(v.modPow(u, srpCommon.N)).mod(srpCommon.N).modPow(b, srpCommon.N);
    }

    /**
     * Compute the K session key.
     *
     * <p>The equation for the Ks computation is:
     *
     * <p>K = H(S)
     *
     * @param S the S value.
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
     * @param B the B public key of the Verifier
     * @param K the computed session key
     * @return the M1 value
     */
    public byte[] computeM1(byte[] s, BigInteger A, BigInteger B, byte[] K) {
        return srpCommon.computeM1(s, A, B, K);
    }

    /**
     * Computes the M1 value and compares it with the M1 value received from the Owner. If both of
     * them are equal, then the protocol may continue, otherwise it must halt.
     *
     * <p>The M1 computation is done using the following equation:
     *
     * <p>M1 = H(H(N) xor H(g) | s | A | B | Ks)
     *
     * @param s  the salt value
     * @param A  the A public key send by the Owner
     * @param B  the B public key send by the Verifier
     * @param K  the computed session key
     * @param M1 the M1 value received from the Owner
     * @return true if the computed M1 equals the received one
     */
    public boolean validateM1(byte[] s, BigInteger A, BigInteger B, byte[] K, byte[] M1) {
        return Arrays.equals(srpCommon.computeM1(s, A, B, K), M1);
    }

    /**
     * Compute a M2 value for confirming to the Owner that the session key it holds is the same as the
     * Verifier holds.
     *
     * <p>The computation of M2 is done using the following:
     *
     * <p>M2 = H(A | M1 | K)
     *
     * @param A  the A public value
     * @param M1 the M1 computed
     * @param K  the computed session key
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
     * @param A  the A public value
     * @param M1 the M1 computed
     * @param K  the computed session key
     * @param M2 the M2 received
     * @return true if both M2 value equal to each other
     */
    public boolean validateM2(BigInteger A, byte[] M1, byte[] K, byte[] M2) {
        // M2 must be computed from the same A, M1 and K used for M1. PairingClient passes the
        // values it captured in confirm.
        return Arrays.equals(srpCommon.computeM2(A, M1, K), M2);
    }
}
