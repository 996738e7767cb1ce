package com.evrevia.core.crypto.ed25519.arithmetic;

/**
 * Tags which form a point's coordinates are in, so code can tell which conversions and formulas
 * apply.
 */
public enum CoordinateSystem {
    /** Affine coordinate system (x,y) */
    AFFINE,
    /** Projective coordinate system (x:y:z) */
    P2,
    /** Extended projective coordinate system (x:y:z:t) */
    P3,
    /** Another projective coordinate system ((x:z),(y:t)) */
    P1xP1,
    /** Precomputed coordinate system (y+x,y-x,2*d*x*y) */
    PRECOMPUTED,
    /** Another cache coordinate system (y+x,y-x,z,2*d*t) */
    CACHED
}
