package com.evrevia.core.wallet;

import com.evrevia.CoreConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.families.BitFamily;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.bitcoinj.core.AddressFormatException;
import org.bitcoinj.core.Base58;
import org.bitcoinj.core.DumpedPrivateKey;
import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.BIP38PrivateKey;

/**
 * A private key as text, as a paper wallet holds it: WIF (the dumped-key version byte of a supported Bitcoin-family
 * coin) or BIP38 (encrypted with a passphrase). A BIP38 key carries the hash of its P2PKH address, which tells the
 * passphrase right and, among the supported coins' address versions, which coins the key is for.
 */
public class SerializedKey {
    /** BIP38: 0x01, 0x42 (no EC multiply) or 0x43 (EC multiply), flags, address hash, 32 bytes. */
    private static final int BIP38_LENGTH = 39;
    /** WIF: version, 32-byte secret, and 0x01 when the public key is compressed. */
    private static final int WIF_LENGTH = 33;

    public static class KeyException extends Exception {
        public KeyException(String message) {
            super(message);
        }

        public KeyException(Throwable cause) {
            super(cause);
        }
    }

    public static class BadPassphraseException extends KeyException {
        public BadPassphraseException() {
            super("Bad passphrase");
        }
    }

    /** The key and the coins it may belong to. */
    public static class TypedKey {
        public final List<CoinType> possibleTypes;
        public final ECKey key;

        public TypedKey(List<CoinType> possibleTypes, ECKey key) {
            this.possibleTypes = possibleTypes;
            this.key = key;
        }
    }

    private final String mSerializedKey;
    private final boolean mIsEncrypted;
    /** WIF: the coins with the key's version byte; BIP38: every supported Bitcoin-family coin. */
    private final List<CoinType> mTypes = new ArrayList<>();

    /** @throws KeyException when it is neither WIF of a supported coin nor BIP38 */
    public SerializedKey(String serializedKey) throws KeyException {
        mSerializedKey = serializedKey.trim();
        byte[] bytes;
        try {
            bytes = Base58.decodeChecked(mSerializedKey);
        } catch (AddressFormatException e) {
            throw new KeyException(e);
        }
        // BIP38: 39 bytes starting with 0x01 and then 0x42 or 0x43.
        mIsEncrypted = bytes.length == BIP38_LENGTH && bytes[0] == 0x01 && (bytes[1] == 0x42 || bytes[1] == 0x43);
        // && binds tighter than ||: 33 bytes is an uncompressed key, and 34 bytes is valid only
        // when it ends in 0x01.
        boolean isWif = bytes.length == WIF_LENGTH || bytes.length == WIF_LENGTH + 1 && bytes[WIF_LENGTH] == 0x01;
        if (!mIsEncrypted && !isWif) {
            throw new KeyException("Not a WIF or BIP38 private key");
        }
        for (CoinType type : CoreConfig.SUPPORTED_COINS_WITH_TEST_COINS) {
            // & 0xff reads the version byte unsigned, so 0x80 compares as 128, not -128. For
            // BIP38, every Bitcoin-family coin is a candidate.
            if (type instanceof BitFamily && (mIsEncrypted || type.getDumpedPrivateKeyHeader() == (bytes[0] & 0xff))) {
                mTypes.add(type);
            }
        }
        // Also reached for BIP38 when no Bitcoin-family coin is supported.
        if (mTypes.isEmpty()) {
            throw new KeyException("No supported coin has private keys of version " + (bytes[0] & 0xff));
        }
    }

    public boolean isEncrypted() {
        return mIsEncrypted;
    }

    /** @throws KeyException if the key is encrypted */
    public TypedKey getKey() throws KeyException {
        if (mIsEncrypted) {
            throw new KeyException("The key is encrypted");
        }
        // Every candidate shares the key's version byte, so the first decodes it.
        ECKey key = DumpedPrivateKey.fromBase58(mTypes.get(0), mSerializedKey).getKey();
        // A copy, so callers cannot change mTypes.
        return new TypedKey(new ArrayList<>(mTypes), key);
    }

    /**
     * The BIP38 key decrypted with the passphrase (tried against each address version of the supported coins), or
     * the plain key when not encrypted.
     *
     * @throws BadPassphraseException if the passphrase is missing or no address version matches the decrypted key
     */
    public TypedKey getKey(@Nullable String passphrase) throws BadPassphraseException, KeyException {
        if (!mIsEncrypted) {
            return getKey();
        }
        if (passphrase == null) {
            throw new BadPassphraseException();
        }
        Set<Integer> triedHeaders = new HashSet<>();
        for (CoinType type : mTypes) {
            // Coins sharing an address version decrypt the same way, so each version is tried
            // once.
            if (!triedHeaders.add(type.getAddressHeader())) {
                continue;
            }
            ECKey key;
            try {
                key = BIP38PrivateKey.fromBase58(type, mSerializedKey).decrypt(passphrase);
            } catch (BIP38PrivateKey.BadPassphraseException e) {
                continue; // the key's address is not of this version
            } catch (RuntimeException e) {
                // Any other failure is reported as a bad key, not a bad passphrase.
                throw new KeyException(e);
            }
            List<CoinType> types = new ArrayList<>();
            // Every supported coin with the matching address version is a possible owner.
            for (CoinType candidate : mTypes) {
                if (candidate.getAddressHeader() == type.getAddressHeader()) {
                    types.add(candidate);
                }
            }
            return new TypedKey(types, key);
        }
        // No address version matched: either the passphrase is wrong or the key's address version
        // belongs to no supported coin.
        throw new BadPassphraseException();
    }
}
