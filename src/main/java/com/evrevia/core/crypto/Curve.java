package com.evrevia.core.crypto;

/**
 * The elliptic curve a coin's keys live on.
 */
public enum Curve {
    SECP256K1,
    ED25519
}
