package com.evrevia.core.crypto;

/**
 * The elliptic curve a coin's keys live on.
 */
public enum Curve {
    SECP256K1,
    /**
     * SHA-512 throughout; ED25519_KECCAK expands the same seed with another hash.
     */
    ED25519,
    /** Ed25519 with Keccak-512 in place of SHA-512 (key expansion and signatures), as NEM uses it. */
    ED25519_KECCAK
}
