/*
 * Converts between FIO address strings and public-key bytes. A string is accepted only with the
 * coin type's prefix. The rest is Base58-decoded, and its trailing four bytes must equal the first
 * four bytes of the RIPEMD-160 hash of the bytes before them, which are then kept as the key.
 * Going the other way, the key plus that checksum is Base58-encoded and the prefix prepended.
 * Decoding and checksum errors surface as AddressMalformedException.
 */
package com.evrevia.core.wallet.families.fio;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.eth.crypto.HashUtil;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.AbstractAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Base58;

public class FioAddress extends AbstractAddress {

    private byte[] mAddressBytes; // public key bytes

    public FioAddress(CoinType coinType, String addressString) throws AddressMalformedException {
        mCoinType = coinType;
        if (!addressString.startsWith(coinType.getAddressPrefix()))
            throw new AddressMalformedException("not an FIO address");

        this.mAddress = addressString;
        mAddressBytes = getPubKeyFromAddressString(coinType, addressString);
    }

    public FioAddress(CoinType coinType, byte[] pubKey) throws AddressMalformedException {
        mCoinType = coinType;
        try {
            // Any failure while building the string, such as the IOException declared by the
            // stream writes, is reported as AddressMalformedException.
            this.mAddress = coinType.getAddressPrefix() + generateChecksumAddress(pubKey);
            this.mAddressBytes = pubKey;
        } catch (Exception ex) {
            throw new AddressMalformedException("wrong pub key");
        }
    }

    /**
     * For subclasses that fill in mCoinType and mAddress themselves; mAddressBytes stays null
     * here.
     */
    protected FioAddress() {
    }

    private static byte[] getPubKeyFromAddressString(CoinType coinType, String addressString)
            throws AddressMalformedException{
        String pubKeyString;

        try {
            // The prefix is stripped only when present, so a bare Base58 string is also decoded.
            pubKeyString = addressString.startsWith(coinType.getAddressPrefix()) ? addressString.substring(coinType.getAddressPrefix().length()) : addressString;
            byte[] fullKey = Base58.decode(pubKeyString);

            return validateChecksum(fullKey);
        } catch (Exception e){
            throw new AddressMalformedException(e);
        }
    }

    /**
     * For an n-byte key the encoded payload is n + 4 bytes: the key followed by its checksum.
     */
    private static String generateChecksumAddress(byte[] pub) throws IOException {
        final byte checkSum[] = generateChecksum(pub);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        outputStream.write( pub );
        outputStream.write( checkSum );

        byte c[] = outputStream.toByteArray( );

        return Base58.encode(c);
    }

    /**
     * Generates 4 byte checksum of given data
     *
     * @param input - input array to generate checksum
     * @return a 4 length byte array
     */
    private static byte[] generateChecksum(byte[] input) {
        byte[] checksum = new byte[4];
        System.arraycopy(HashUtil.ripemd160(input), 0, checksum, 0, 4);
        return checksum;
    }

    /**
     * Generates 4 byte checksum of the data without its last 4 bytes and
     * then compares that with the last 4 bytes of data.
     *
     * @param input - input array (data + checksum)
     * @return a validated data.
     */
    private static byte[] validateChecksum(final byte[] input) {

        // An input of exactly four bytes passes this check and leaves empty data, which is
        // compared against the checksum of an empty input.
        if (input.length < 4) {
            throw new AddressFormatException("Input too short");
        }

        // For a 37-byte input, bytes 33 to 36 are the checksum and bytes 0 to 32 are the data.
        final byte[] checksumBytes = Arrays.copyOfRange(
                input, input.length - 4, input.length);

        final byte[] dataBytes = Arrays.copyOfRange(
                input, 0, input.length - 4);

        final byte[] validChecksumBytes = generateChecksum(dataBytes);

        if (!Arrays.equals(checksumBytes, validChecksumBytes)) {
            throw new AddressFormatException("Checksum does not validate");
        }
        return dataBytes;
    }

    @Override
    public byte[] getValue() {
        return mAddressBytes;
    }

}
