/*
 * Parses and builds Ripple addresses, keeping the 20-byte account id, the string as given, a
 * classic address form and an optional destination tag. A 47-character string is read as a tagged
 * address, whose checked Base58 payload holds the account id, a flag byte and an 8-byte tag area.
 * Strings of 25 to 35 characters are read as classic addresses. The public-key constructor derives
 * the account id by SHA-256 then RIPEMD-160 and encodes it with the same prefix-and-checksum
 * layout used to rebuild the classic form of tagged addresses.
 */
package com.evrevia.core.wallet.families.ripple;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.ripple.B58;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class RippleAddress extends AbstractAddress {
    private byte[] mAccountId;
    private String mRippleAddress;
    /**
     * Stays null unless a tagged address with a 32-bit tag was parsed.
     */
    private BigInteger mDestinationTag;

    private static volatile B58 b58 = new B58();
    private static final int ACCOUNT_ID_SIZE = 20;
    private static final int TAGGED_ADDRESS_LENGTH = 47;
    private static final byte[] PREFIX_TAGGED_ADDRESS = new byte[] {0x05, 0x44};
    private static final byte[] PREFIX_ACCOUNT_ADDRESS = new byte[] {0x00};
    private static final byte NO_TAG = 0;
    private static final byte TAG_32 = 1;
    private static final byte TAG_64 = 2;

    public RippleAddress(CoinType coinType, String addressStr) throws AddressMalformedException {
        mCoinType = coinType;
        if (addressStr == null) {
            throw new AddressMalformedException("Address cannot be null");
        }

        if (addressStr.length() == TAGGED_ADDRESS_LENGTH) {
            mAccountId = new byte[ACCOUNT_ID_SIZE];
            // Parse tagged address
            ByteBuffer buffer = ByteBuffer.wrap(b58.decodeChecked(addressStr, PREFIX_TAGGED_ADDRESS)).order(ByteOrder.BIG_ENDIAN);
            // Payload layout after the two-byte prefix: 20 account-id bytes, one flag byte, then 8
            // tag bytes.
            buffer.get(mAccountId);
            byte flag = buffer.get();
            mAddress = addressStr;
            // mAddress keeps the tagged text, while mRippleAddress is rebuilt as the untagged
            // classic address for the same account.
            mRippleAddress = b58.encodeToString(accountIdToRippleAddress(mAccountId));

            if (flag == NO_TAG) {
                byte[] tag = new byte[8];
                buffer.get(tag);
                if (!isZeros(tag)) {
                    throw new AddressMalformedException("tag should be zero");
                }
            } else if (flag == TAG_32) {
                byte[] tag = new byte[4];
                buffer.get(tag);
                // The tag is stored little-endian, so it is reversed before the unsigned
                // BigInteger read: bytes 39 30 00 00 become 0x3039, which is tag 12345.
                ArrayUtils.reverse(tag);
                mDestinationTag = new BigInteger(1, tag);
                // Only the low 4 of the 8 tag bytes are used; the upper 4 must be zero.
                byte[] rest = new byte[4];
                buffer.get(rest);
                if (!isZeros(rest)) {
                    throw new AddressMalformedException("tag should be zero");
                }
            } else if (flag == TAG_64) {
                // 64-bit tags are not supported
                throw new AddressMalformedException("tag should be zero");
            } else {
                throw new AddressMalformedException("Wrong flag");
            }
        } else if (addressStr.length() >= 25 && addressStr.length() <= 35) {
            // Classic addresses carry no tag, so mDestinationTag stays null.
            mAccountId = b58.decodeChecked(addressStr, PREFIX_ACCOUNT_ADDRESS);
            mAddress = addressStr;
            mRippleAddress = addressStr;
        } else {
            throw new AddressMalformedException("wrong ripple address size");
        }
    }

    public RippleAddress(CoinType coinType, byte[] pubKey) {
        mCoinType = coinType;
        generateEncoded(pubKey);
    }

    /**
     * Returns true when every byte is zero, and also for an empty array.
     */
    private boolean isZeros(byte[] check) {
        byte[] zeros = new byte[check.length];
        Arrays.fill(zeros, (byte)0);
        return Arrays.equals(check, zeros);
    }

    private void generateEncoded(byte[] publicKey) {
        byte[] sha256PublicKeyHash = HashUtil.sha256( publicKey );
        mAccountId = HashUtil.ripemd160( sha256PublicKeyHash );
        byte[] addressRaw = accountIdToRippleAddress(mAccountId);
        mAddress = b58.encodeToString(addressRaw);
        mRippleAddress = mAddress;
    }

    /**
     * Returns 25 bytes: the one-byte account prefix, the 20-byte id and a 4-byte checksum taken as
     * the first four bytes of HashUtil.doubleDigest over the first 21 bytes.
     */
    private byte[] accountIdToRippleAddress(byte[] accountId) {
        byte[] versionPrefixedRipemd160Hash = ArrayUtils.addAll(PREFIX_ACCOUNT_ADDRESS, accountId);

        byte[] checksum = generateChecksum( versionPrefixedRipemd160Hash );

        return ArrayUtils.addAll( versionPrefixedRipemd160Hash, checksum );
    }

    private static byte[] generateChecksum( byte[] input) {
        byte[] doubleSha256Hash = HashUtil.doubleDigest(input);
        // Take first 4 bytes
        return Arrays.copyOfRange(doubleSha256Hash, 0, 4);
    }

    public String getRippleAddress() {
        return mRippleAddress;
    }

    /**
     * Returns the stored account-id array itself, so a caller that changes it changes this
     * address.
     */
    @Override
    public byte[] getValue() {
        return mAccountId;
    }

    @Override
    public BigInteger getDestinationTag() {
        return mDestinationTag;
    }
}
