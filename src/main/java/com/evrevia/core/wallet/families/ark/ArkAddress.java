/*
 * Holds an ARK address as its 20-byte hash plus its string form. Parsing a string checks the
 * Base58Check checksum, the payload length and the version byte. Building from a key hashes the
 * given public key bytes and encodes the result with the network's header.
 */
package com.evrevia.core.wallet.families.ark;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import java.util.Arrays;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Base58;

/** An ARK address: Base58Check of the network's version byte and the RIPEMD-160 of the compressed public key. */
public class ArkAddress extends AbstractAddress {
    private final byte[] mHash;

    public ArkAddress(CoinType coinType, String addressStr) throws AddressMalformedException {
        mCoinType = coinType;
        if (addressStr == null) {
            throw new AddressMalformedException("Address cannot be null");
        }
        byte[] decoded;
        try {
            decoded = Base58.decodeChecked(addressStr);
        } catch (AddressFormatException e) {
            throw new AddressMalformedException(e);
        }
        // The payload must be one version byte plus a 20-byte hash; & 0xff reads the version byte
        // unsigned before it is compared.
        if (decoded.length != 21 || (decoded[0] & 0xff) != coinType.getAddressHeader()) {
            throw new AddressMalformedException("Not an address of " + coinType.getName() + ": " + addressStr);
        }
        // Keeps only the hash; getValue returns this same array, and the version is read back from
        // the coin type.
        mHash = Arrays.copyOfRange(decoded, 1, 21);
        mAddress = addressStr;
    }

    public ArkAddress(CoinType coinType, byte[] publicKey) {
        mCoinType = coinType;
        mHash = HashUtil.ripemd160(publicKey);
        mAddress = Base58.encodeChecked(coinType.getAddressHeader(), mHash);
    }

    @Override
    public byte[] getValue() {
        return mHash;
    }

    @Override
    public int getVersion() {
        return mCoinType.getAddressHeader();
    }
}
