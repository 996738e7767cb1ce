// Stands in for the bitcoinj fork's base58 address (absent from released bitcoinj 0.15.10, whose LegacyAddress
// takes 1-byte versions only): a P2PKH or P2SH address whose version has the coin's length
// (CoinTypeBase.getAddressVersionLength(): 1, 2 for Horizen and Decred, 3 for Crown), with the coin's
// base58check hash (SHA256D; other hashes are refused).
package org.bitcoinj.core;

import com.evrevia.core.coins.CoinTypeBase;

import java.util.Arrays;
import java.util.Objects;

import org.bitcoinj.script.Script.ScriptType;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

public class Base58Address implements AddressScript {
    private static final int HASH_LENGTH = 20;
    private static final int CHECKSUM_LENGTH = 4;

    private final NetworkParameters mParams;
    private final ScriptType mScriptType;
    private final byte[] mHash;

    /** scriptType P2PKH or P2SH; hash is the 20-byte hash160. */
    public Base58Address(NetworkParameters params, ScriptType scriptType, byte[] hash) {
        checkArgument(scriptType == ScriptType.P2PKH || scriptType == ScriptType.P2SH,
                "Base58 addresses are P2PKH or P2SH, not %s", scriptType);
        checkArgument(hash.length == HASH_LENGTH, "Hash of %s bytes instead of 20", hash.length);
        mParams = checkNotNull(params);
        mScriptType = scriptType;
        mHash = hash.clone();
    }

    /** @throws AddressFormatException bad characters, checksum, length or a version that is neither header of params */
    public static Base58Address fromBase58(NetworkParameters params, String base58) throws AddressFormatException {
        int versionLength = versionLength(params);
        byte[] bytes = Base58.decode(base58);
        if (bytes.length != versionLength + HASH_LENGTH + CHECKSUM_LENGTH) {
            throw new AddressFormatException.InvalidDataLength("Wrong length for a base58 address: " + bytes.length);
        }
        byte[] data = Arrays.copyOf(bytes, versionLength + HASH_LENGTH);
        if (!Arrays.equals(checksum(params, data), Arrays.copyOfRange(bytes, data.length, bytes.length))) {
            throw new AddressFormatException.InvalidChecksum();
        }
        int version = 0;
        for (int i = 0; i < versionLength; i++) {
            version = version << 8 | data[i] & 0xff;
        }
        byte[] hash = Arrays.copyOfRange(data, versionLength, data.length);
        if (version == params.getAddressHeader()) {
            return new Base58Address(params, ScriptType.P2PKH, hash);
        } else if (version == params.getP2SHHeader()) {
            return new Base58Address(params, ScriptType.P2SH, hash);
        }
        throw new AddressFormatException.WrongNetwork(version);
    }

    public String toBase58() {
        int versionLength = versionLength(mParams);
        int version = getVersion();
        byte[] bytes = new byte[versionLength + HASH_LENGTH + CHECKSUM_LENGTH];
        for (int i = 0; i < versionLength; i++) {
            bytes[i] = (byte) (version >>> 8 * (versionLength - 1 - i));
        }
        System.arraycopy(mHash, 0, bytes, versionLength, HASH_LENGTH);
        byte[] checksum = checksum(mParams, Arrays.copyOf(bytes, versionLength + HASH_LENGTH));
        System.arraycopy(checksum, 0, bytes, versionLength + HASH_LENGTH, CHECKSUM_LENGTH);
        return Base58.encode(bytes);
    }

    private static int versionLength(NetworkParameters params) {
        return params instanceof CoinTypeBase ? ((CoinTypeBase) params).getAddressVersionLength() : 1;
    }

    private static byte[] checksum(NetworkParameters params, byte[] data) {
        String algorithm = params instanceof CoinTypeBase ? ((CoinTypeBase) params).getBase58CheckHashAlgorithm() : "SHA256D";
        if (!"SHA256D".equals(algorithm)) {
            throw new UnsupportedOperationException("Base58check with " + algorithm + " is not available");
        }
        return Arrays.copyOf(Sha256Hash.hashTwice(data), CHECKSUM_LENGTH);
    }

    @Override
    public ScriptType getScriptType() {
        return mScriptType;
    }

    @Override
    public int getVersion() {
        return mScriptType == ScriptType.P2PKH ? mParams.getAddressHeader() : mParams.getP2SHHeader();
    }

    @Override
    public byte[] getValue() {
        return mHash.clone();
    }

    @Override
    public NetworkParameters getParameters() {
        return mParams;
    }

    @Override
    public AddressFormat getAddressFormat() {
        return AddressFormat.BASE58;
    }

    @Override
    public String toString() {
        return toBase58();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Base58Address)) return false;
        Base58Address other = (Base58Address) o;
        return mParams.equals(other.mParams) && mScriptType == other.mScriptType && Arrays.equals(mHash, other.mHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mParams, mScriptType, Arrays.hashCode(mHash));
    }
}
