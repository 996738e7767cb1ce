/*
 * Holds a witness-version-0 address as coin, script type and program, all immutable. from() lets
 * bitcoinj decode the bech32 string, rejects every other witness version, and maps the program
 * length to a script type. toString() re-encodes through bitcoinj. Two instances are equal only
 * when coin, script type and program all match.
 */
package com.evrevia.core.wallet.families.bitcoin.bech32;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;

import java.util.Arrays;
import java.util.Objects;

import org.bitcoinj.core.AddressFormat;
import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.AddressScript;
import org.bitcoinj.core.NetworkParameters;
import org.bitcoinj.script.Script.ScriptType;

import static com.evrevia.core.Preconditions.checkArgument;
import static com.evrevia.core.Preconditions.checkNotNull;

/**
 * A BIP173 witness version 0 address: P2WPKH (20-byte program) or P2WSH (32-byte program), with the coin's
 * human-readable part. Bech32 itself is bitcoinj's.
 */
public class SegwitAddress implements AddressScript {
    private final CoinType mType;
    private final ScriptType mScriptType;
    private final byte[] mProgram;

    public SegwitAddress(CoinType type, ScriptType scriptType, byte[] program) {
        // Only two pairs pass this check: P2WPKH with 20 bytes and P2WSH with 32 bytes. P2WPKH
        // with 32 bytes, for example, is rejected.
        checkArgument(scriptType == ScriptType.P2WPKH && program.length == 20
                || scriptType == ScriptType.P2WSH && program.length == 32,
                "A " + scriptType + " address cannot have a program of " + program.length + " bytes");
        mType = checkNotNull(type);
        mScriptType = scriptType;
        // Copied here and again in getValue, so the array is never shared with callers.
        mProgram = program.clone();
    }

    public static SegwitAddress from(CoinType type, String bech32) throws AddressMalformedException {
        // A coin without a segwit human-readable part cannot parse any bech32 address.
        if (type.getSegwitAddressHrp() == null) {
            throw new AddressMalformedException(type.getName() + " has no segwit addresses");
        }
        try {
            // Any AddressFormatException raised while decoding is rethrown below as
            // AddressMalformedException.
            org.bitcoinj.core.SegwitAddress address = org.bitcoinj.core.SegwitAddress.fromBech32(type, bech32);
            if (address.getWitnessVersion() != 0) {
                throw new AddressMalformedException("Unsupported witness version " + address.getWitnessVersion());
            }
            byte[] program = address.getWitnessProgram();
            // Any length other than 20 is taken as P2WSH. A 25-byte program therefore becomes
            // P2WSH and then fails the constructor's 32-byte check.
            return new SegwitAddress(type, program.length == 20 ? ScriptType.P2WPKH : ScriptType.P2WSH, program);
        } catch (AddressFormatException e) {
            throw new AddressMalformedException(e);
        }
    }

    @Override
    public ScriptType getScriptType() {
        return mScriptType;
    }

    /** The witness version. */
    @Override
    public int getVersion() {
        // Always 0, because from() accepts no other witness version.
        return 0;
    }

    @Override
    public byte[] getValue() {
        return mProgram.clone();
    }

    @Override
    public NetworkParameters getParameters() {
        return mType;
    }

    @Override
    public AddressFormat getAddressFormat() {
        return AddressFormat.BECH32;
    }

    @Override
    public String toString() {
        // Encoded again on each call from the coin and the program.
        return org.bitcoinj.core.SegwitAddress.fromHash(mType, mProgram).toBech32();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SegwitAddress)) return false;
        SegwitAddress other = (SegwitAddress) o;
        // The coin is part of equality, so the same program on two coins gives unequal addresses.
        return mType.equals(other.mType) && mScriptType == other.mScriptType && Arrays.equals(mProgram, other.mProgram);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mScriptType, Arrays.hashCode(mProgram));
    }
}
