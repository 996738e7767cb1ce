/*
 * Pairs a range proof type with a bulletproof version as plain public fields.
 */
package com.evrevia.core.wallet.families.cryptonote;

public class RCTConfig {
    public Constants.RangeProofType range_proof_type;
    public int bp_version;
}
