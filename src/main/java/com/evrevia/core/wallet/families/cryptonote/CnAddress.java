/*
 * CnAddress models a Monero mainnet or stagenet address as a prefix byte, a public spend key, a
 * public view key, an optional 8-byte payment id and a 4-byte checksum. Parsing goes from a Base58
 * string to bytes, then to a parser that checks the prefix against the coin type, the exact length
 * and the checksum. It then hands the parts to the five-argument init, which stores them and
 * rebuilds mAddress. Serialising runs back through getValue, which writes the prefix chosen by
 * getPrefix, the keys, any payment id and the first 4 bytes of cn_fast_hash, and getAddress
 * Base58-encodes that. Setting or generating a payment id re-encodes mAddress, so it always
 * reflects payment_id; an instance built from an incoming payment id string holds no keys and
 * returns that string instead.
 */
package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.MoneroMain;
import com.evrevia.core.coins.MoneroStage;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.PaymentIdException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.util.AddressUtils;
import com.evrevia.core.wallet.AbstractAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.bouncycastle.util.encoders.Hex;

public class CnAddress extends AbstractAddress {

    public static final int INTEGRATED_PAYMENTID_LEN = 8;
    public static final int LONG_PAYMENTID_LEN = 32;
    public static final int SHORT_PAYMENTID_LEN = 8;
    public static final int CHECKSUM_LEN = 4;

    /**
     * 1 prefix + 32 spend key + 32 view key + 4 checksum = 69 bytes.
     */
    public static final int ADDRESS_PLAIN_LEN = 1 + 32 + 32 + CHECKSUM_LEN;
    /**
     * 69 plain bytes plus the 8-byte payment id gives 77 bytes.
     */
    public static final int ADDRESS_INTEGRATED_LEN =
            1 + 32 + 32 + INTEGRATED_PAYMENTID_LEN + CHECKSUM_LEN;

    /**
     * Exactly 16 hex characters, which Hex.decode turns into the 8 bytes an integrated address
     * carries.
     */
    private static final Pattern INTEGRATED_PAYMENT_ID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{16}$");

    //
    // Fields
    //
    private boolean isSubaddress;
    /**
     * Null for a standard address or subaddress; when non-null it is 8 bytes and makes getPrefix
     * choose the integrated header.
     */
    private byte[] payment_id;
    protected byte[] public_spend_key;       /* Public spendkey */
    protected byte[] public_view_key;       /* Public viewkey  */
    /**
     * When non-null, getValue returns null, and getAddress and compareTo use this string instead
     * of encoding keys.
     */
    private String incomingPaymentId;

    /**
     * Builds a fresh random address: a random secret spend scalar, a view secret derived from it,
     * and both converted to public keys.
     */
    public CnAddress() {
        byte[] secret_spend_key = Crypto.random_scalar();
        byte[] secret_view_key = Crypto.getSecretViewKeyFromSecretSpendKey(secret_spend_key);

        byte[] public_spend_key =
                new PublicKey(Crypto.secret_key_to_public_key(secret_spend_key)).toByteArray();

        byte[] public_view_key =
                new PublicKey(Crypto.secret_key_to_public_key(secret_view_key)).toByteArray();

        CoinType type;
        // The low bit of one random byte picks the network: even gives mainnet, odd gives
        // stagenet.
        if ((Random.generate_random_bytes_not_thread_safe(1)[0] & 1) == 0)
            type = MoneroMain.get();
        else
            type = MoneroStage.get();

        // With a null payment id and isSubaddress false, neither check in init can throw, so the
        // checked exception is rethrown unchecked.
        try {
            init(type, false, null, public_spend_key, public_view_key);
        } catch (com.evrevia.core.exceptions.AddressMalformedException e) {
            throw new RuntimeException("This should never happen!", e);
        }

    }

    /**
     * Stores the string as both incomingPaymentId and mAddress without decoding it; no keys or
     * payment id are set.
     */
    public CnAddress(CoinType type, String incomingPaymentId, boolean onlyPayment) {
        this.incomingPaymentId = incomingPaymentId;
        mCoinType = type;
        mAddress = incomingPaymentId;
    }

    public CnAddress(CoinType type, String address) throws AddressMalformedException {
        init(type, address);
    }
    public CnAddress(CoinType type, byte[] address) throws AddressMalformedException {
        init(type, address);
    }
    public CnAddress(CoinType type, boolean isSubaddress, byte[] paymentId, byte[] public_spend_key, byte[] public_view_key) throws AddressMalformedException {
        init(type, isSubaddress, paymentId, public_spend_key, public_view_key);
    }

    /**
     * The copy shares the other address's key and payment id arrays by reference, since init
     * assigns them directly.
     */
    public CnAddress(CnAddress address) throws AddressMalformedException {
        init(address.mCoinType, address.isSubaddress, address.payment_id, address.public_spend_key, address.public_view_key);
    }

    /**
     * Any Base58 decoding failure becomes an AddressMalformedException carrying the address and
     * the cause's message.
     */
    private void init(CoinType type, String address) throws AddressMalformedException {
        byte[] data;
        try {
            data = Base58.decode(address);
        } catch (Exception err) {
            throw new AddressMalformedException("Address " + address
                    + " is not a valid base58 address: " + err.getMessage());
        }

        init(type, data);
    }

    /**
     * Anything under 69 bytes is rejected before reading, so the prefix and both keys can be read
     * without underflow.
     */
    private void init(CoinType type, byte[] address) throws AddressMalformedException {
        // Wrap the address in a byte buffer
        ByteBuffer bb = ByteBuffer.wrap(address);

        //
        // Length of address must be 69 or 77 bytes
        //
        if (bb.remaining() < 69) {
            throw new AddressMalformedException("address too short");
        }

        //
        // Address must start with the appropriate prefix.
        //
        int prefix = bb.get() & 0xff;
        // The prefix was masked with 0xff so header values above 127 compare as 0..255 rather than
        // negative.
        boolean has_payment_id = false;
        boolean is_subaddress = false;
        // The prefix must equal one of three headers: the integrated header sets has_payment_id,
        // the subaddress header sets is_subaddress, and the standard header sets neither.
        if (type instanceof MoneroMain) {
            if (prefix != ((MoneroMain) type).getIntegratedAddressHeader() &&
                prefix != ((MoneroMain) type).getSubaddressHeader() &&
                prefix != type.getAddressHeader())
                throw new AddressMalformedException("Invalid prefix for Monero mainnet address: " + prefix);
            if (prefix == ((MoneroMain) type).getIntegratedAddressHeader())
                has_payment_id = true;
            else if (prefix == ((MoneroMain) type).getSubaddressHeader())
                is_subaddress = true;
        } else if (type instanceof MoneroStage) {
            if (prefix != ((MoneroStage) type).getIntegratedAddressHeader() &&
                prefix != ((MoneroStage) type).getSubaddressHeader() &&
                prefix != type.getAddressHeader())
                throw new AddressMalformedException("Invalid prefix for Monero stagenet address: " + prefix);
            if (prefix == ((MoneroStage) type).getIntegratedAddressHeader())
                has_payment_id = true;
            else if (prefix == ((MoneroStage) type).getSubaddressHeader())
                is_subaddress = true;
        } else {
            // Any coin type other than the two Monero types fails with an unchecked exception, not
            // AddressMalformedException.
            throw new UnsupportedCoinTypeException("Supported coin types are Monero mainnet and stagenet");
        }

        //
        // Make sure we have proper address length.
        //
        if (has_payment_id) {
            // The length must match exactly, so trailing bytes are rejected as well: 77 for
            // integrated, 69 otherwise.
            if (address.length != ADDRESS_INTEGRATED_LEN)
                throw new AddressMalformedException(
                        "address length expected " + ADDRESS_INTEGRATED_LEN + ", " +
                                "found " + address.length);
        } else {
            if (address.length != ADDRESS_PLAIN_LEN)
                throw new AddressMalformedException(
                        "address length expected " + ADDRESS_PLAIN_LEN + ", " +
                                "found " + address.length);
        }

        byte paymentId[] = null;
        // Each PublicKey is built from the buffer at its current position, spend key first, then
        // view key, in the order getValue writes them.
        byte[] public_spend_key = new PublicKey(bb).toByteArray();
        byte[] public_view_key = new PublicKey(bb).toByteArray();

        /* If we have a payment ID, read it as well
         */
        if (has_payment_id) {
            // 8 bytes, the same as INTEGRATED_PAYMENTID_LEN, read right after the view key.
            paymentId = new byte[8];
            bb.get(paymentId);
        }

        /* The last four bytes of the address are the checksum: the first four
         * bytes of the cn_fast_hash() of all preceding data.
         */

        //Grab all data preceding the checksum
        int pos = bb.position();
        // Copies every byte before the checksum (prefix, keys, optional payment id) by rewinding
        // to the start of the buffer.
        byte[] ck_src = new byte[pos];
        bb.rewind();
        bb.get(ck_src);
        bb.position(pos);

        //Calculate what the checksum really should be; only its first 4 bytes are compared
        byte[] ck_a = Crypto.cn_fast_hash(new byte[][] { ck_src });

        // Read in the 4 byte checksum value
        byte[] ck_e = new byte[CHECKSUM_LEN];
        bb.get(ck_e);

        // Only the first CHECKSUM_LEN bytes of the hash are compared with the 4 trailing address
        // bytes.
        for (int i = 0 ; i < CHECKSUM_LEN ; i++) {
            if (ck_a[i] != ck_e[i])
                throw new AddressMalformedException("address checksum error");
        }
        // mAddress is re-encoded from the parsed parts rather than taken from the input.
        init(type, is_subaddress, paymentId, public_spend_key, public_view_key);
    }

    /**
     * Rejects a payment id that is not 8 bytes or is combined with a subaddress, then stores the
     * arrays and derives mAddress from them.
     */
    public void init(CoinType type, boolean isSubaddress, byte[] payment_id, byte[] public_spend_key, byte[] public_view_key) throws  AddressMalformedException {
        if (payment_id != null && payment_id.length != SHORT_PAYMENTID_LEN)
            throw new AddressMalformedException("Payment id length expected " + SHORT_PAYMENTID_LEN +
                    ", found " + payment_id.length);
        if (payment_id != null && isSubaddress)
            throw new AddressMalformedException("Subaddress with payment id not possible");

        mCoinType = type;
        this.isSubaddress = isSubaddress;
        this.payment_id = payment_id;
        this.public_spend_key = public_spend_key;
        this.public_view_key = public_view_key;

        mAddress = Base58.encode(getValue(this.payment_id));
    }

    @Override
    public int getVersion() {
        return getVersion(payment_id);
    }

    /**
     * Example on mainnet: with an id and not a subaddress, the integrated header; a subaddress
     * with a null id gives the subaddress header; a subaddress with an id throws; otherwise the
     * standard header.
     */
    private int getPrefix(byte[] altPaymentId) {
        int prefix = mCoinType.getAddressHeader();
        if (mCoinType instanceof MoneroMain) {
            if (altPaymentId != null) prefix = ((MoneroMain) mCoinType).getIntegratedAddressHeader();
            if (isSubaddress) {
                if (altPaymentId != null) throw new RuntimeException("Subaddress with payment id not possible");
                prefix = ((MoneroMain)mCoinType).getSubaddressHeader();
            }
        } else if (mCoinType instanceof MoneroStage) {
            if (altPaymentId != null) prefix = ((MoneroStage) mCoinType).getIntegratedAddressHeader();
            if (isSubaddress) {
                if (altPaymentId != null) throw new RuntimeException("Subaddress with payment id not possible");
                prefix = ((MoneroStage) mCoinType).getSubaddressHeader();
            }
        } else throw new RuntimeException("Unexpected coin type: " + mCoinType.getClass().getCanonicalName());
        return prefix;
    }

    /**
     * The version is the prefix byte that would be written for the given payment id.
     */
    public int getVersion(byte[] altPaymentId) {
        return getPrefix(altPaymentId);
    }

    @Override
    public byte[] getValue() {
        return getValue(payment_id);
    }

    /**
     * altPaymentId lets a caller encode an integrated variant without changing the stored
     * payment_id; the result is 69 or 77 bytes.
     */
    public byte[] getValue(byte[] altPaymentId) {
        if (incomingPaymentId != null) return null;

        if (altPaymentId != null && altPaymentId.length != 8)
            throw new RuntimeException("Payment id length expected 8, " +
                    "found " + altPaymentId.length);

        //We are going to calculate the checksum as well so this is a sequential write thing
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        //Get the appropriate address prefix for coin type and write it
        bos.write(getPrefix(altPaymentId));

        // The checksum is the first 4 bytes of cn_fast_hash over everything written so far, the
        // same rule the parser checks.
        try {

            //Write the spend then view
            bos.write(public_spend_key);
            bos.write(public_view_key);

            //If using a payment id write it
            if (altPaymentId != null) bos.write(altPaymentId);

            //Build and write the checksum
            bos.write(Crypto.cn_fast_hash(new byte[][] { bos.toByteArray() }), 0, CHECKSUM_LEN);

        } catch (IOException ex) {
            //Condition should not be possible
            throw new RuntimeException("This should never happen!", ex);
        }
        return bos.toByteArray();
    }

    /**
     * Base58 text of getValue, or the stored incoming payment id string when one is set.
     */
    public String getAddress(byte[] altPaymentId) {
        if (incomingPaymentId != null) return incomingPaymentId;

        byte[] data = getValue(altPaymentId);

        return Base58.encode(data);
    }

    @Override
    public int compareTo(@Nonnull AbstractAddress address) {
        // With no keys to compare, an incoming-payment-id address is ordered by its string form.
        if (incomingPaymentId != null) return toString().compareTo(address.toString());
        return AddressUtils.compareTo(this, address);
    }

    public boolean isSubaddress() {
        return isSubaddress;
    }

    @Override
    public void setPaymentId(String paymentId) throws PaymentIdException {
        // Clearing first means null or an empty string leaves no payment id; 16 hex characters
        // decode to 8 bytes; any other text, or a valid id on a subaddress, throws.
        payment_id = null;
        try {
            if (paymentId != null && isSubaddress && INTEGRATED_PAYMENT_ID_PATTERN.matcher(paymentId).matches())
                throw new PaymentIdException("Subaddress with payment id not possible");
            else if (paymentId != null && INTEGRATED_PAYMENT_ID_PATTERN.matcher(paymentId).matches())
                payment_id = Hex.decode(paymentId);
            else if (paymentId != null && !paymentId.isEmpty())
                throw new PaymentIdException("Payment ID should have 16 or 64 characters length");
        } catch (Exception e) {
            // Exceptions thrown inside the try, including PaymentIdException, are wrapped in a new
            // PaymentIdException after the id is cleared.
            payment_id = null;
            throw new PaymentIdException(e);
        } finally {
            // Runs on success and on failure, so after a rejected id mAddress is the address
            // without a payment id.
            mAddress = Base58.encode(getValue(payment_id));
        }
    }

    @Override
    public String getPaymentId() {
        // Lower-case hex of the 8 stored bytes, or null when there is none.
        return payment_id != null ? Hex.toHexString(payment_id) : null;
    }

    @Override
    public void generatePaymentId() {
        // There is no subaddress check here, so on a subaddress getPrefix throws RuntimeException
        // when the address is re-encoded.
        payment_id = new byte[SHORT_PAYMENTID_LEN];
        new SecureRandom().nextBytes(payment_id);
        mAddress = Base58.encode(getValue(payment_id));
    }
}
