/*
 * Tracks a single imported key as a temporary account. The constructor builds, once, the map from
 * key scheme to address, and every address query after that is answered from this fixed map. There
 * is no look-ahead or chain of keys. Key lookups compare the requested hash or public key against
 * the one held key. encrypt and decrypt swap that key for a new ECKey, which leaves the already
 * built addresses as they are.
 */
package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.KeyScheme;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.script.Script;
import org.bitcoinj.script.ScriptBuilder;
import org.bitcoinj.wallet.RedeemData;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A temporary account of one imported key (the source of a sweep): it watches the key's P2PKH address and, when
 * the coin is SegWit and the key compressed, its P2SH-P2WPKH and P2WPKH addresses as the coin's key schemes allow.
 * It is never part of a wallet, so it is not saved.
 */
public class BitcoinECKeyWallet extends BitcoinBaseWallet {
    /**
     * Not final because encrypt and decrypt replace it with the ECKey they return.
     */
    private ECKey mKey;
    /** The watched address of each key scheme, DEFAULT (P2PKH) first. */
    private final Map<KeyScheme, BitAddress> mAddresses = new LinkedHashMap<>();

    public BitcoinECKeyWallet(CoinType type, ECKey key) {
        // The id comes from the public key, so the same imported key always gets the same id.
        super(type, KeyUtils.getPublicKeyId(type, key.getPubKey()));
        mKey = key;
        // DEFAULT is always present and inserted first, which keeps getReceiveAddress from
        // returning null.
        mAddresses.put(KeyScheme.DEFAULT, BitAddress.from(type, KeyScheme.DEFAULT, key));
        // SegWit scripts need a compressed public key, so an uncompressed key gets only its P2PKH
        // address.
        if (type.isSegWit() && key.isCompressed()) {
            // Each scheme is added only if the coin lists it. With all three listed, the map order
            // is DEFAULT, SEGWIT_COMPAT, SEGWIT_NATIVE.
            for (KeyScheme scheme : ImmutableList.of(KeyScheme.SEGWIT_COMPAT, KeyScheme.SEGWIT_NATIVE)) {
                if (type.getKeySchemes().contains(scheme)) {
                    mAddresses.put(scheme, BitAddress.from(type, scheme, key));
                }
            }
        }
    }

    // addresses

    @Override
    public List<KeyScheme> availableKeySchemes() {
        // Follows the map's insertion order. For example, a SegWit coin with a compressed key
        // gives [DEFAULT, SEGWIT_COMPAT, SEGWIT_NATIVE], while an uncompressed key gives just
        // [DEFAULT].
        return ImmutableList.copyOf(mAddresses.keySet());
    }

    @Override
    protected List<BitAddress> getAddressesToWatch() {
        // With no look-ahead, the watched set is exactly the fixed set of built addresses.
        return getActiveAddresses();
    }

    @Override
    public List<BitAddress> getActiveAddresses() {
        // A fresh list on each call, so callers can change it without touching the map.
        return new ArrayList<>(mAddresses.values());
    }

    @Override
    public BitAddress getReceiveAddress() {
        return mAddresses.get(KeyScheme.DEFAULT);
    }

    @Override
    public BitAddress getReceiveAddress(boolean isManualAddressManagement) {
        // The manual-management flag makes no difference, since each scheme has exactly one
        // address.
        return getReceiveAddress();
    }

    @Override
    public BitAddress getRefundAddress(boolean isManualAddressManagement) {
        return getReceiveAddress();
    }

    @Override
    public Optional<BitAddress> getReceiveAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        // Absent for a scheme the constructor did not build.
        return Optional.fromNullable(mAddresses.get(scheme));
    }

    @Override
    public Optional<BitAddress> getRefundAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        return getReceiveAddress(scheme, isManualAddressManagement);
    }

    @Override
    public boolean isAddressMine(BitAddress address) {
        return mAddresses.containsValue(address);
    }

    // key

    @Override
    public String getPublicKeySerialized() {
        return mKey.getPublicKeyAsHex();
    }

    @Override
    public boolean hasPrivKey() {
        // An encrypted key counts as holding a private key, because it can be recovered with the
        // AES key.
        return mKey.hasPrivKey() || mKey.isEncrypted();
    }

    @Override
    public boolean isEncrypted() {
        return mKey.isEncrypted();
    }

    @Override
    @Nullable
    public KeyCrypter getKeyCrypter() {
        return mKey.getKeyCrypter();
    }

    @Override
    public void encrypt(KeyCrypter keyCrypter, KeyParameter aesKey) {
        mKey = mKey.encrypt(Preconditions.checkNotNull(keyCrypter), Preconditions.checkNotNull(aesKey));
    }

    @Override
    public void decrypt(KeyParameter aesKey) {
        mKey = mKey.decrypt(Preconditions.checkNotNull(aesKey));
    }

    /** @throws UnsupportedOperationException always: the account is temporary and not kept in a wallet */
    @Override
    public List<Protos.KeyChain> serializeKeychainToProtobuf() {
        throw new UnsupportedOperationException("A sweep account is not saved");
    }

    // KeyBag

    @Override
    @Nullable
    public ECKey findKeyFromPubKeyHash(byte[] pubKeyHash, @Nullable Script.ScriptType scriptType) {
        // scriptType is ignored because P2PKH and P2WPKH both pay to the hash160 of the public
        // key, so one comparison covers both.
        return Arrays.equals(pubKeyHash, mKey.getPubKeyHash()) ? mKey : null;
    }

    @Override
    @Nullable
    public ECKey findKeyFromPubKey(byte[] pubKey) {
        return Arrays.equals(pubKey, mKey.getPubKey()) ? mKey : null;
    }

    /** The P2SH-P2WPKH redeem data of the key. */
    @Override
    @Nullable
    public RedeemData findRedeemDataFromScriptHash(byte[] scriptHash) {
        // Only when the SEGWIT_COMPAT address was built. A non-SegWit coin or an uncompressed key
        // therefore never yields redeem data.
        if (!mAddresses.containsKey(KeyScheme.SEGWIT_COMPAT)) {
            return null;
        }
        // The key's P2WPKH output script is the redeem script of a P2SH-P2WPKH address, and its
        // hash160 is that address's script hash.
        Script redeemScript = ScriptBuilder.createP2WPKHOutputScript(mKey);
        return Arrays.equals(scriptHash, Utils.sha256hash160(redeemScript.getProgram()))
                ? RedeemData.of(mKey, redeemScript) : null;
    }
}
