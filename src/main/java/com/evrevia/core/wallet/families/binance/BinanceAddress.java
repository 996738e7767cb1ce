/*
 * Represents a bech32 address tied to a coin type. It is built either by checking and decoding a
 * text address or by encoding raw bytes under the coin type's prefix, and both paths store the
 * coin type, the text form and the decoded bytes.
 */
package com.evrevia.core.wallet.families.binance;

import com.binance.dex.api.client.encoding.Bech32;
import com.binance.dex.api.client.encoding.Crypto;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

public class BinanceAddress extends AbstractAddress {

    private byte[] mPubKey;

    public BinanceAddress(CoinType type, String address) throws AddressMalformedException {
        try {
            // The prefix test lowercases the input first, so mixed-case input can pass. This throw
            // is caught just below and reported with the generic message, and a null address ends
            // up there the same way.
            if (!address.toLowerCase().startsWith(type.getAddressPrefix())){
                throw new AddressMalformedException("Address " + address + " has " +
                        "invalid prefix" + BinanceAddress.class);
            }
            mPubKey = Crypto.decodeAddress(address);
        } catch (Exception e) {
            throw new AddressMalformedException("Address " + address + " is not a " +
                    "valid " + BinanceAddress.class);
        }
        this.mCoinType = type;
        this.mAddress = Preconditions.checkNotNull(address);
    }

    public BinanceAddress(CoinType coinType, byte[] hash) {
        this.mCoinType = coinType;
        this.mPubKey = hash;
        // Regroups 8-bit bytes into 5-bit groups without padding before Bech32 encoding; a 20-byte
        // hash (160 bits) becomes exactly 32 groups.
        byte[] res = Crypto.convertBits(hash, 0, hash.length, 8, 5, false);
        this.mAddress = Bech32.encode(coinType.getAddressPrefix(), res);
    }


    @Deprecated
    public byte[] getHash160() {
        return getValue();
    }

    @Override
    public byte[] getValue() {
        return mPubKey;
    }
}
