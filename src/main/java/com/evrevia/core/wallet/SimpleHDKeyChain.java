package com.evrevia.core.wallet;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.KeyUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.HDUtils;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.KeyChain;
import org.bitcoinj.wallet.RedeemData;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A BIP32 account chain (BIP44/BIP84 layout): the account key (e.g. m/44'/0'/0'), its external
 * (receive, 0) and internal (change, 1) branches and their leaf keys. Keys are issued in order; each
 * branch keeps {@link #lookaheadSize} keys derived beyond its issued ones (the gap limit). All keys
 * live in {@link #simpleKeyChain}: root, external, internal, then the leaves.
 */
public class SimpleHDKeyChain {
    public static final ChildNumber EXTERNAL_PATH_NUM = ChildNumber.ZERO;
    public static final ChildNumber INTERNAL_PATH_NUM = ChildNumber.ONE;
    /** BIP44's address gap limit. */
    public static final int DEFAULT_LOOKAHEAD_SIZE = 20;

    /**
     * Reentrant because locked methods call each other. For example, getKey calls
     * getCurrentUnusedKey, which reaches importLeafKeys through leafKey.
     */
    protected final ReentrantLock lock = new ReentrantLock();
    protected KeyScheme scheme;
    protected CoinType type;
    protected SimpleKeyChain simpleKeyChain;
    protected DeterministicHierarchy hierarchy;
    protected DeterministicKey rootKey;
    protected DeterministicKey externalKey;
    protected DeterministicKey internalKey;
    /**
     * Issued counts per branch; the next key to hand out has this child number. With 3 issued,
     * children 0 to 2 are out and child 3 is next.
     */
    protected int issuedExternalKeys;
    protected int issuedInternalKeys;
    protected int lookaheadSize = DEFAULT_LOOKAHEAD_SIZE;

    public SimpleHDKeyChain(CoinType type, KeyScheme scheme, DeterministicKey rootKey) {
        this(type, scheme, rootKey, null, null);
    }

    /**
     * A chain on the account key rootKey. Given a crypter and an AES key, a plain root key is
     * encrypted; an encrypted root key (as loaded from the wallet) is kept as it is.
     */
    public SimpleHDKeyChain(CoinType type, KeyScheme scheme, DeterministicKey rootKey,
                            @Nullable KeyCrypter crypter, @Nullable KeyParameter key) {
        this.type = Preconditions.checkNotNull(type);
        this.scheme = Preconditions.checkNotNull(scheme);
        this.simpleKeyChain = new SimpleKeyChain();
        // toRootKey drops any parent, so the chain holds no key above the account key.
        initializeHierarchy(KeyUtils.toRootKey(rootKey, crypter, key));
    }

    /** An encrypted copy of a plain chain, with the same issued and look-ahead keys. */
    protected SimpleHDKeyChain(SimpleHDKeyChain chain, KeyCrypter crypter, KeyParameter aesKey) {
        Preconditions.checkArgument(!chain.isEncrypted(), "The chain is encrypted already");
        this.type = chain.type;
        this.scheme = chain.scheme;
        this.simpleKeyChain = new SimpleKeyChain();
        initializeHierarchy(chain.rootKey.encrypt(Preconditions.checkNotNull(crypter), aesKey, null));
        // Must follow initializeHierarchy, because leaves are derived from this chain's new branch
        // keys.
        copyKeysOf(chain);
    }

    private void copyKeysOf(SimpleHDKeyChain chain) {
        List<DeterministicKey> leaves = new ArrayList<>();
        // The source's lock is held only while its counters and keys are read. Importing happens
        // after release, so the two locks are never held together.
        chain.lock.lock();
        try {
            issuedExternalKeys = chain.issuedExternalKeys;
            issuedInternalKeys = chain.issuedInternalKeys;
            // Copied before the leaves are imported, so look-ahead during import uses the source's
            // size.
            lookaheadSize = chain.lookaheadSize;
            for (ECKey key : chain.simpleKeyChain.getKeys()) {
                DeterministicKey leaf = (DeterministicKey) key;
                if (chain.isLeaf(leaf)) {
                    // Leaves are derived again from this chain's own branches rather than copied,
                    // so they hang under this chain's root.
                    leaves.add(HDKeyDerivation.deriveChildKey(branchOf(leaf), leaf.getChildNumber()));
                }
            }
        } finally {
            chain.lock.unlock();
        }
        importLeafKeys(leaves);
    }

    public KeyScheme getKeyScheme() {
        return scheme;
    }

    public CoinType getCoinType() {
        return type;
    }

    public DeterministicKey getRootKey() {
        return rootKey;
    }

    /** A chain of this wallet never follows another (married) chain. */
    public boolean isFollowing() {
        return false;
    }

    public boolean isEncrypted() {
        return rootKey.isEncrypted();
    }

    @Nullable
    public KeyCrypter getKeyCrypter() {
        return rootKey.getKeyCrypter();
    }

    public SimpleHDKeyChain toEncrypted(KeyCrypter crypter, KeyParameter aesKey) {
        return HDKeyChainFactory.makeChain(this, crypter, aesKey);
    }

    /** @throws org.bitcoinj.crypto.KeyCrypterException if aesKey is not the chain's key */
    public SimpleHDKeyChain toDecrypted(KeyParameter aesKey) {
        lock.lock();
        try {
            Preconditions.checkState(isEncrypted(), "The chain is not encrypted");
            DeterministicKey root = rootKey.decrypt(rootKey.getKeyCrypter(), aesKey);
            // No crypter, so the decrypted root stays plain.
            SimpleHDKeyChain chain = HDKeyChainFactory.makeChain(type, scheme, root, null, null);
            chain.copyKeysOf(this);
            return chain;
        } finally {
            lock.unlock();
        }
    }

    public Protos.KeyChain toProtobuf() {
        return HDKeyChainFactory.toProtobuf(this);
    }

    public int getLookaheadSize() {
        return lookaheadSize;
    }

    public void setLookaheadSize(int lookaheadSize) {
        // Zero is allowed: no keys beyond the issued ones.
        Preconditions.checkArgument(lookaheadSize >= 0, "Negative lookahead size");
        lock.lock();
        try {
            this.lookaheadSize = lookaheadSize;
        } finally {
            lock.unlock();
        }
    }

    /** The next key to hand out on the branch of the purpose (CHANGE: internal, else external). */
    public DeterministicKey getCurrentUnusedKey(KeyChain.KeyPurpose purpose) {
        lock.lock();
        try {
            // Derives the key if it is missing, but does not issue it; repeated calls return the
            // same key.
            return purpose == KeyChain.KeyPurpose.CHANGE ?
                    leafKey(internalKey, issuedInternalKeys) : leafKey(externalKey, issuedExternalKeys);
        } finally {
            lock.unlock();
        }
    }

    /** Issues the current unused key of the purpose's branch and moves the look-ahead on. */
    public DeterministicKey getKey(KeyChain.KeyPurpose purpose) {
        lock.lock();
        try {
            DeterministicKey key = getCurrentUnusedKey(purpose);
            // Raises the branch's issued count past this key and extends the look-ahead.
            markAsUsed(key);
            return key;
        } finally {
            lock.unlock();
        }
    }

    public List<DeterministicKey> getIssuedReceiveKeys() {
        lock.lock();
        try {
            ImmutableList.Builder<DeterministicKey> keys = ImmutableList.builder();
            // Issued keys only; look-ahead keys are not included.
            for (int i = 0; i < issuedExternalKeys; i++) {
                keys.add(leafKey(externalKey, i));
            }
            return keys.build();
        } finally {
            lock.unlock();
        }
    }

    /** Every leaf key, issued and look-ahead, of both branches. */
    public List<DeterministicKey> getLeafKeys() {
        lock.lock();
        try {
            // Look-ahead comes first, so keys just inside the gap limit are included.
            maybeLookAhead();
            ImmutableList.Builder<DeterministicKey> keys = ImmutableList.builder();
            for (ECKey key : simpleKeyChain.getKeys()) {
                if (isLeaf((DeterministicKey) key)) keys.add((DeterministicKey) key);
            }
            return keys.build();
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    public DeterministicKey findKeyFromPubHash(byte[] pubKeyHash) {
        lock.lock();
        try {
            // Look-ahead comes first, so a payment to a not-yet-issued key within the gap limit is
            // found.
            maybeLookAhead();
            return (DeterministicKey) simpleKeyChain.findKeyFromPubHash(pubKeyHash);
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    public DeterministicKey findKeyFromPubKey(byte[] pubKey) {
        lock.lock();
        try {
            maybeLookAhead();
            return (DeterministicKey) simpleKeyChain.findKeyFromPubKey(pubKey);
        } finally {
            lock.unlock();
        }
    }

    /** Marks the leaf key of this RIPEMD160(SHA256(pub key)) as used; false if the chain has no such leaf. */
    public boolean markPubHashAsUsed(byte[] pubkeyHash) {
        lock.lock();
        try {
            return markAsUsed(findKeyFromPubHash(pubkeyHash));
        } finally {
            lock.unlock();
        }
    }

    public boolean markPubKeyAsUsed(byte[] pubKey) {
        lock.lock();
        try {
            return markAsUsed(findKeyFromPubKey(pubKey));
        } finally {
            lock.unlock();
        }
    }

    private boolean markAsUsed(@Nullable DeterministicKey key) {
        if (key == null || !isLeaf(key)) return false;
        // Marking child 7 with 3 issued makes 8 issued, so children 3 to 6 count as issued too.
        // Math.max keeps an older key from lowering the count.
        int issued = key.getChildNumber().num() + 1;
        // Any leaf not on the external branch counts as internal.
        if (branchOf(key).equals(externalKey)) {
            issuedExternalKeys = Math.max(issuedExternalKeys, issued);
        } else {
            issuedInternalKeys = Math.max(issuedInternalKeys, issued);
        }
        maybeLookAhead();
        return true;
    }

    /** Derives the keys missing to have lookaheadSize keys after the issued ones on each branch. */
    public void maybeLookAhead() {
        lock.lock();
        try {
            if (lookaheadSize < 0) return; // still loading
            // With 5 issued and a look-ahead of 20, children 0 to 24 exist on the branch
            // afterwards.
            List<DeterministicKey> keys = deriveMissing(externalKey, issuedExternalKeys + lookaheadSize);
            keys.addAll(deriveMissing(internalKey, issuedInternalKeys + lookaheadSize));
            if (!keys.isEmpty()) importLeafKeys(keys);
        } finally {
            lock.unlock();
        }
    }

    public void initLookAhead() {
        maybeLookAhead();
    }

    public boolean isLeaf(DeterministicKey key) {
        ImmutableList<ChildNumber> rootPath = rootKey.getPath();
        ImmutableList<ChildNumber> path = key.getPath();
        // A leaf is the root path plus a branch and an index, e.g. m/44'/0'/0'/0/5. The root and
        // branch keys are not leaves.
        if (path.size() != rootPath.size() + 2 || !path.subList(0, rootPath.size()).equals(rootPath)) return false;
        ChildNumber branch = path.get(rootPath.size());
        return branch.equals(EXTERNAL_PATH_NUM) || branch.equals(INTERNAL_PATH_NUM);
    }

    protected void initializeHierarchy(DeterministicKey baseKey) {
        rootKey = baseKey;
        hierarchy = new DeterministicHierarchy(rootKey);
        // Branches are non-hardened children 0 and 1 of the account key.
        externalKey = hierarchy.deriveChild(rootKey.getPath(), false, false, EXTERNAL_PATH_NUM);
        internalKey = hierarchy.deriveChild(rootKey.getPath(), false, false, INTERNAL_PATH_NUM);
        // The order root, external, internal is kept in simpleKeyChain ahead of the leaves.
        simpleKeyChain.importKeys(ImmutableList.of(rootKey, externalKey, internalKey));
    }

    protected void importLeafKey(DeterministicKey key) {
        lock.lock();
        try {
            addLeaf(key);
        } finally {
            lock.unlock();
        }
    }

    /** Adds leaf keys, in child number order per branch. */
    protected void importLeafKeys(List<DeterministicKey> keys) {
        lock.lock();
        try {
            for (DeterministicKey key : keys) {
                addLeaf(key);
            }
        } finally {
            lock.unlock();
        }
    }

    private void addLeaf(DeterministicKey key) {
        Preconditions.checkArgument(isLeaf(key), "Not a leaf key of this chain: " + key.getPathAsString());
        // Put into the hierarchy so that get and getNumChildren see it, and into simpleKeyChain
        // for lookups.
        hierarchy.putKey(key);
        simpleKeyChain.importKey(key);
    }

    /** Redeem data of a P2SH output of this chain; plain chains pay to no scripts. */
    @Nullable
    public RedeemData findRedeemDataFromScriptHash(byte[] scriptHash) {
        return null;
    }

    private DeterministicKey branchOf(DeterministicKey leaf) {
        // Picked by the child number right after the root path.
        return leaf.getPath().get(rootKey.getPath().size()).equals(EXTERNAL_PATH_NUM) ? externalKey : internalKey;
    }

    private DeterministicKey leafKey(DeterministicKey branch, int index) {
        List<DeterministicKey> missing = deriveMissing(branch, index + 1);
        if (!missing.isEmpty()) importLeafKeys(missing);
        // create is false, so the key must exist, which the derivation above ensures.
        return hierarchy.get(HDUtils.append(branch.getPath(), new ChildNumber(index, false)), false, false);
    }

    private List<DeterministicKey> deriveMissing(DeterministicKey branch, int numKeys) {
        List<DeterministicKey> keys = new ArrayList<>();
        // Starts after the children already present, so nothing is derived twice. Returns an empty
        // list when the branch already has numKeys children.
        for (int i = hierarchy.getNumChildren(branch.getPath()); i < numKeys; i++) {
            keys.add(HDKeyDerivation.deriveChildKey(branch, new ChildNumber(i, false)));
        }
        return keys;
    }
}
