package com.evrevia.core.wallet.families.nem;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.coins.nem.Base32;
import com.evrevia.core.coins.nem.utils.ArrayUtils;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import java.util.Arrays;

public class NemAddress extends AbstractAddress {

    private static byte MAINET_VERSION = (byte) 104; // 'N'
    private static byte TESTNET_VERSION =  (byte) 152; // 'T'

    /**
     * The string is stored exactly as given once it validates. Dashed forms are longer than 40
     * characters and fail the check.
     */
    public NemAddress(CoinType coinType, String address) throws AddressMalformedException {
        mCoinType = coinType;
        if (!isEncodedAddressValid(address)) {
            throw new AddressMalformedException("address is not valid");
        } else {
            mAddress = address;
        }
    }

    /**
     * The version byte follows the coin type's testnet flag, and the address is derived from the
     * public key.
     */
    public NemAddress(CoinType coinType, byte[] pubKey) throws AddressMalformedException {
        mCoinType = coinType;
        byte version = coinType.isTestnet() ? TESTNET_VERSION : MAINET_VERSION;
        String address = generateEncoded(version, pubKey);
        if (!isEncodedAddressValid(address)) {
            throw new AddressMalformedException("address is not valid");
        } else {
            mAddress = address;
        }
    }

    /**
     * The layout is 1 version byte, then the 20-byte RIPEMD-160 hash, then a 4-byte checksum. That
     * makes 25 bytes, which is 200 bits, which is exactly 40 Base32 characters with no padding.
     */
    private static String generateEncoded(byte version, byte[] publicKey) {

        // step 1: Perform Keccak(SHA3)-256 hashing of the public key (32 bytes)
        byte[] sha3PublicKeyHash = HashUtil.sha3(publicKey);

        // step 2: Obtain the RIPEMD-160 hash
        byte[] ripemd160StepOneHash = HashUtil.ripemd160(sha3PublicKeyHash);

        // step 3: Prepend version byte
        byte[] versionPrefixedRipemd160Hash = ArrayUtils.concat(new byte[] { version }, ripemd160StepOneHash);

        // step 4: Perform Keccak(SHA3)-256 (again) on the prepended (21 bytes)
        // step 5: Obtain the checksum
        // step 6: Append checksum to prepended RIPEMD-160 hash
        byte[] stepThreeChecksum = generateChecksum(versionPrefixedRipemd160Hash);
        byte[] concatStepThreeAndStepSix = ArrayUtils.concat(versionPrefixedRipemd160Hash, stepThreeChecksum);

        // step 7: Encode the bytes with Base32 (RFC-4648)
        return Base32.encodeOriginal(concatStepThreeAndStepSix);

    }

    private static byte[] generateChecksum(byte[] input) {
        // step 4: Perform Keccak(SHA3)-256 (again) on the prepended (21 bytes)
        byte[] sha3StepThreeHash = HashUtil.sha3(input);
        return Arrays.copyOfRange(sha3StepThreeHash, 0, 4); // step 5: Obtain the checksum
    }

    @Override
    public byte[] getValue() {
        return new byte[0];
    }

    /**
     * The length is checked before decoding, so only 40-character input reaches Base32. Only the
     * checksum is compared; the version byte is not looked at.
     */
    public static boolean isEncodedAddressValid(String encoded) {

        if (40 != encoded.length()) {
            return false;
        }

        // Decode the Base32 (RFC-4648) bytes
        byte[] encodedBytes;
        try {
            encodedBytes = Base32.decode(encoded);
        } catch (IllegalArgumentException e) {
            return false;
        }

        if (25 != encodedBytes.length)
            return false;

        // Bytes 0 to 20 hold the version and hash, and bytes 21 to 24 hold the checksum.
        int checksumStartIndex = 21;
        byte[] versionPrefixedHash = Arrays.copyOfRange(encodedBytes, 0, checksumStartIndex);
        byte[] addressChecksum = Arrays.copyOfRange(encodedBytes, checksumStartIndex, 25);

        byte[] calculatedChecksum = generateChecksum(versionPrefixedHash);
        return Arrays.equals(addressChecksum,calculatedChecksum);



    }
}
