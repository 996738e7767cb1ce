package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.core.Preconditions;
import com.evrevia.core.WalletConfig;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.HDKeyChainFactory;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.SimpleHDKeyChain;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.script.Script;
import org.bitcoinj.wallet.KeyChain;
import org.bitcoinj.wallet.RedeemData;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * An HD account: one SimpleHDKeyChain per key scheme (DEFAULT m/44' for P2PKH, SEGWIT_COMPAT m/49' for P2SH-P2WPKH
 * as a Bip49SimpleHDKeyChain, SEGWIT_NATIVE m/84' for P2WPKH), in the order of the coin's key schemes. Each chain has
 * receive and change keys with a look-ahead; the account watches every issued and look-ahead address, and an address
 * that gets history is marked used, which moves the look-ahead on. The primary scheme (the first SegWit one when
 * WalletConfig enforces SegWit, else DEFAULT) gives the receive and change addresses; the others are offered by
 * scheme. The id is derived from the DEFAULT (else the first) chain's key.
 */
public class BitcoinWallet extends BitcoinBaseWallet {
    /**
     * Replaced as a whole, under lock, by replaceChains. Readers use whichever immutable map they
     * read, without the lock.
     */
    private volatile Map<KeyScheme, SimpleHDKeyChain> mChains;
    private final BitAddressKeyCache mAddressCache;

    /** A new account from root keys (encrypted with keyCrypter and key when given). */
    public BitcoinWallet(CoinType type, Map<KeyScheme, DeterministicKey> rootKeys, @Nullable KeyCrypter keyCrypter,
                         @Nullable KeyParameter key) {
        this(type, makeChains(type, rootKeys, keyCrypter, key));
    }

    public BitcoinWallet(String id, CoinType type, Map<KeyScheme, SimpleHDKeyChain> chains) {
        super(type, id);
        // primaryScheme and idOf need a first chain, so at least one is required. Through the
        // two-argument constructor an empty map fails earlier, at idOf's null check.
        Preconditions.checkArgument(!chains.isEmpty(), "An account needs a key chain");
        mChains = ordered(type, chains);
        mAddressCache = new BitAddressKeyCache(type);
    }

    /** Id from the DEFAULT chain's public key. */
    public BitcoinWallet(CoinType type, Map<KeyScheme, SimpleHDKeyChain> chains) {
        this(idOf(type, chains), type, chains);
    }

    private static Map<KeyScheme, SimpleHDKeyChain> makeChains(CoinType type, Map<KeyScheme, DeterministicKey> rootKeys,
                                                               @Nullable KeyCrypter keyCrypter,
                                                               @Nullable KeyParameter key) {
        // Keeps the order of rootKeys; ordered() then sorts by the coin's schemes.
        Map<KeyScheme, SimpleHDKeyChain> chains = new LinkedHashMap<>();
        for (Map.Entry<KeyScheme, DeterministicKey> entry : rootKeys.entrySet()) {
            chains.put(entry.getKey(), HDKeyChainFactory.makeChain(type, entry.getKey(), entry.getValue(),
                    keyCrypter, key));
        }
        return chains;
    }

    private static String idOf(CoinType type, Map<KeyScheme, SimpleHDKeyChain> chains) {
        // The fallback is the first chain in the coin's scheme order, so the id does not depend on
        // the caller's map order.
        SimpleHDKeyChain chain = chains.containsKey(KeyScheme.DEFAULT) ? chains.get(KeyScheme.DEFAULT)
                : Iterables.getFirst(ordered(type, chains).values(), null);
        return KeyUtils.getPublicKeyId(type, Preconditions.checkNotNull(chain).getRootKey().getPubKey());
    }

    /** The chains in the order of the coin's key schemes. */
    private static Map<KeyScheme, SimpleHDKeyChain> ordered(CoinType type, Map<KeyScheme, SimpleHDKeyChain> chains) {
        Map<KeyScheme, SimpleHDKeyChain> ordered = new LinkedHashMap<>();
        for (KeyScheme scheme : type.getKeySchemes()) {
            if (chains.containsKey(scheme)) {
                ordered.put(scheme, chains.get(scheme));
            }
        }
        // Schemes the coin does not list go after the listed ones, because putAll leaves keys
        // already present in place. Example: coin schemes [DEFAULT, SEGWIT_NATIVE] and chains
        // {unlisted, SEGWIT_NATIVE, DEFAULT} give DEFAULT, SEGWIT_NATIVE, unlisted.
        ordered.putAll(chains);
        return ImmutableMap.copyOf(ordered);
    }

    private SimpleHDKeyChain primaryChain() {
        return mChains.get(primaryScheme());
    }

    private BitAddress address(KeyScheme scheme, ECKey key) {
        // Every use of the address cache goes through here, serialized on the cache object itself.
        synchronized (mAddressCache) {
            return mAddressCache.from(scheme, key);
        }
    }

    // addresses

    @Override
    public List<KeyScheme> availableKeySchemes() {
        return ImmutableList.copyOf(mChains.keySet());
    }

    @Override
    protected List<BitAddress> getAddressesToWatch() {
        List<BitAddress> addresses = new ArrayList<>();
        for (Map.Entry<KeyScheme, SimpleHDKeyChain> chain : mChains.entrySet()) {
            // Every leaf key of every chain is watched, in scheme order.
            for (DeterministicKey key : chain.getValue().getLeafKeys()) {
                addresses.add(address(chain.getKey(), key));
            }
        }
        return addresses;
    }

    /** The last issued receive address when managed manually (if any), else the first unused one. */
    private BitAddress receiveAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        SimpleHDKeyChain chain = mChains.get(scheme);
        List<DeterministicKey> issued = chain.getIssuedReceiveKeys();
        // With manual management the last issued address is kept until a new one is made. With
        // none issued yet, it falls back to the first unused key.
        DeterministicKey key = isManualAddressManagement && !issued.isEmpty() ? issued.get(issued.size() - 1)
                : chain.getCurrentUnusedKey(KeyChain.KeyPurpose.RECEIVE_FUNDS);
        return address(scheme, key);
    }

    /** The first SegWit scheme if WalletConfig enforces SegWit for the account, else DEFAULT (the first if none). */
    private KeyScheme primaryScheme() {
        // Read on every call, so a change in WalletConfig takes effect on the next address
        // request.
        boolean isSegWit = WalletConfig.getInstance().isSegWitEnforced(this);
        for (KeyScheme scheme : mChains.keySet()) {
            // With SegWit enforced this picks the first non-DEFAULT scheme, otherwise DEFAULT.
            // Example: schemes [DEFAULT, SEGWIT_COMPAT, SEGWIT_NATIVE] with SegWit enforced give
            // SEGWIT_COMPAT.
            if (isSegWit != (scheme == KeyScheme.DEFAULT)) {
                return scheme;
            }
        }
        // Reached when no chain matches, such as only DEFAULT while SegWit is enforced. The first
        // chain is used, which the constructor requires to exist.
        return mChains.keySet().iterator().next();
    }

    @Override
    public BitAddress getReceiveAddress() {
        return getReceiveAddress(false);
    }

    @Override
    public BitAddress getReceiveAddress(boolean isManualAddressManagement) {
        return receiveAddress(primaryScheme(), isManualAddressManagement);
    }

    @Override
    public BitAddress getRefundAddress(boolean isManualAddressManagement) {
        return getReceiveAddress(isManualAddressManagement);
    }

    @Override
    public Optional<BitAddress> getReceiveAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        // Absent rather than a fallback, so callers can tell the scheme is not held.
        return mChains.containsKey(scheme) ? Optional.of(receiveAddress(scheme, isManualAddressManagement))
                : Optional.absent();
    }

    @Override
    public Optional<BitAddress> getRefundAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        return getReceiveAddress(scheme, isManualAddressManagement);
    }

    /** The first unused change address of the primary scheme. */
    @Override
    public BitAddress getChangeAddress() {
        return address(primaryScheme(), primaryChain().getCurrentUnusedKey(KeyChain.KeyPurpose.CHANGE));
    }

    /** The addresses with history, and the receive address of each scheme. */
    @Override
    public List<BitAddress> getActiveAddresses() {
        List<BitAddress> addresses = new ArrayList<>(getAddressesWithHistory());
        for (KeyScheme scheme : mChains.keySet()) {
            BitAddress receive = receiveAddress(scheme, false);
            // A receive address that already has history is not listed twice.
            if (!addresses.contains(receive)) {
                addresses.add(receive);
            }
        }
        return addresses;
    }

    /** The chain that pays to the address's script type: P2PKH DEFAULT, P2SH SEGWIT_COMPAT, P2WPKH SEGWIT_NATIVE. */
    @Nullable
    private SimpleHDKeyChain chainOf(BitAddress address) {
        // Other script types, such as P2WSH, belong to no chain, so the account never claims them.
        switch (address.getScriptType()) {
            case P2PKH:
                return mChains.get(KeyScheme.DEFAULT);
            case P2SH:
                return mChains.get(KeyScheme.SEGWIT_COMPAT);
            case P2WPKH:
                return mChains.get(KeyScheme.SEGWIT_NATIVE);
            default:
                return null;
        }
    }

    @Override
    public boolean isAddressMine(BitAddress address) {
        SimpleHDKeyChain chain = chainOf(address);
        if (chain == null) {
            return false;
        }
        // A P2SH address holds a script hash, matched through redeem data. P2PKH and P2WPKH
        // addresses hold the key hash.
        return address.getScriptType() == Script.ScriptType.P2SH
                ? chain.findRedeemDataFromScriptHash(address.getValue()) != null
                : chain.findKeyFromPubHash(address.getValue()) != null;
    }

    /** An address with history: its key is issued, the look-ahead moves on and new addresses are watched. */
    @Override
    public void markAddressAsUsed(BitAddress address) {
        SimpleHDKeyChain chain = chainOf(address);
        // Acts only when the chain reports a change. The look-ahead has then moved, so its new
        // addresses are subscribed and the account is saved.
        if (chain != null && chain.markPubHashAsUsed(address.getValue())) {
            subscribeToNewAddresses();
            walletSaveLater();
        }
    }

    @Override
    public boolean hasUsedAddresses() {
        for (SimpleHDKeyChain chain : mChains.values()) {
            // An issued receive key counts as used even before any history for it arrives.
            if (!chain.getIssuedReceiveKeys().isEmpty()) {
                return true;
            }
        }
        return !getAddressesWithHistory().isEmpty();
    }

    @Override
    public boolean canCreateNewAddresses() {
        return true;
    }

    // keys

    @Override
    public String getPublicKeySerialized() {
        // Taken from the primary chain's root; getPublicKeySerialized(KeyScheme) gives the other
        // chains.
        return primaryChain().getRootKey().serializePubB58(mCoinType);
    }

    @Override
    public Optional<String> getPublicKeySerialized(KeyScheme keyScheme) {
        SimpleHDKeyChain chain = mChains.get(keyScheme);
        return chain != null ? Optional.of(chain.getRootKey().serializePubB58(mCoinType)) : Optional.absent();
    }

    @Override
    public Optional<DerivationSpec> getSpec() {
        Map<KeyScheme, List<ChildNumber>> derivation = new LinkedHashMap<>();
        for (Map.Entry<KeyScheme, SimpleHDKeyChain> chain : mChains.entrySet()) {
            derivation.put(chain.getKey(), chain.getValue().getRootKey().getPath());
        }
        return Optional.of(DerivationSpec.of(mCoinType, derivation));
    }

    @Override
    public Optional<DeterministicKey> getRootKey(KeyScheme keyScheme) {
        SimpleHDKeyChain chain = mChains.get(keyScheme);
        return chain != null ? Optional.of(chain.getRootKey()) : Optional.absent();
    }

    @Override
    public boolean hasPrivKey() {
        // Decided by the primary chain's root alone.
        DeterministicKey root = primaryChain().getRootKey();
        return root.hasPrivKey() || root.isEncrypted();
    }

    @Override
    public boolean isEncrypted() {
        return primaryChain().isEncrypted();
    }

    @Override
    public KeyCrypter getKeyCrypter() {
        return primaryChain().getKeyCrypter();
    }

    @Override
    public void encrypt(KeyCrypter keyCrypter, KeyParameter aesKey) {
        Preconditions.checkNotNull(keyCrypter);
        Preconditions.checkNotNull(aesKey);
        replaceChains(chain -> chain.toEncrypted(keyCrypter, aesKey));
    }

    @Override
    public void decrypt(KeyParameter aesKey) {
        Preconditions.checkNotNull(aesKey);
        replaceChains(chain -> chain.toDecrypted(aesKey));
    }

    private void replaceChains(Function<SimpleHDKeyChain, SimpleHDKeyChain> replacement) {
        // The lock keeps concurrent encrypt and decrypt calls from interleaving. mChains is
        // swapped in one write, so readers see all chains old or all chains new.
        lock.lock();
        try {
            Map<KeyScheme, SimpleHDKeyChain> chains = new LinkedHashMap<>();
            for (Map.Entry<KeyScheme, SimpleHDKeyChain> chain : mChains.entrySet()) {
                chains.put(chain.getKey(), replacement.apply(chain.getValue()));
            }
            mChains = ImmutableMap.copyOf(chains);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<Protos.KeyChain> serializeKeychainToProtobuf() {
        ImmutableList.Builder<Protos.KeyChain> chains = ImmutableList.builder();
        // One entry per chain, in scheme order.
        for (SimpleHDKeyChain chain : mChains.values()) {
            chains.add(chain.toProtobuf());
        }
        return chains.build();
    }

    // KeyBag: any chain's key, whatever the script type (a P2SH-P2WPKH input is signed with a P2WPKH key)

    @Override
    @Nullable
    public ECKey findKeyFromPubKeyHash(byte[] pubKeyHash, @Nullable Script.ScriptType scriptType) {
        // scriptType is not consulted: the chains are searched in scheme order and the first key
        // found wins.
        return firstOfChains(chain -> chain.findKeyFromPubHash(pubKeyHash));
    }

    @Override
    @Nullable
    public ECKey findKeyFromPubKey(byte[] pubKey) {
        return firstOfChains(chain -> chain.findKeyFromPubKey(pubKey));
    }

    @Override
    @Nullable
    public RedeemData findRedeemDataFromScriptHash(byte[] scriptHash) {
        return firstOfChains(chain -> chain.findRedeemDataFromScriptHash(scriptHash));
    }

    /** The first chain's non-null answer. */
    @Nullable
    private <T> T firstOfChains(Function<SimpleHDKeyChain, T> lookup) {
        // Searched in the coin's scheme order, so when several chains answer, the earlier scheme
        // wins.
        for (SimpleHDKeyChain chain : mChains.values()) {
            T found = lookup.apply(chain);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
