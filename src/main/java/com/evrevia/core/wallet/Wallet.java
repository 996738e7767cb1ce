package com.evrevia.core.wallet;

import com.evrevia.app.AppResult;
import com.evrevia.app.SeedInfo;
import com.evrevia.core.Preconditions;
import com.evrevia.core.SecureString;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.crypto.Curve;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.exceptions.UpgradeAccountException;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.specs.ServiceSpec;
import com.evrevia.core.util.FileUtils;
import com.evrevia.events.WalletEvent;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nullable;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicHierarchy;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.EncryptedData;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;
import org.bitcoinj.utils.Threading;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A wallet made from one recovery phrase (and optional BIP39 passphrase): the phrase, the
 * secp256k1 and ed25519 master keys derived from its seed, and the accounts derived from them.
 * Its id is a hash of the master public key, so the same phrase and passphrase always give the
 * same wallet. Once encrypted, the phrase and every private key are kept encrypted with the
 * password's scrypt key. Accounts keep their data in the wallet's own database folder.
 */
public class Wallet {
    /**
     * The id is 64 hex characters, because SHA-256 gives 32 bytes. The short id is its first 16.
     */
    private static final int ID_SHORT_LENGTH = 16;

    private final ReentrantLock lock = Threading.lock("Wallet");

    private final String mId;
    @Nullable private String mName;
    // the recovery phrase (UTF-8 words separated by spaces): plain until the wallet is encrypted
    @Nullable private byte[] mMnemonic;
    @Nullable private EncryptedData mEncryptedMnemonic;
    private final boolean mSeedPasswordProtected;
    private boolean mSeedConfirmed;
    private DeterministicKey mMasterKey;
    @Nullable private HDKeyEd25519 mMasterKeyEd25519;
    @Nullable private KeyCrypter mKeyCrypter;

    private final LinkedHashMap<String, WalletAccount> mAccounts = new LinkedHashMap<>();
    // saved accounts that could not be read; written back unchanged
    private final List<Protos.WalletPocket> mUnreadPockets = new ArrayList<>();
    /**
     * Listeners can be added or removed while events are being sent, without locking.
     */
    private final CopyOnWriteArrayList<WalletEventListener> mListeners = new CopyOnWriteArrayList<>();
    @Nullable private File mDbFolder;
    @Nullable private WalletFiles mWalletFiles;
    /**
     * This is volatile so that setInitialized from a background load is seen by other threads.
     */
    private volatile boolean mInitialized;

    /**
     * A new wallet from a BIP39 recovery phrase and optional passphrase.
     *
     * @throws IllegalArgumentException if the phrase is not a valid BIP39 phrase
     */
    public Wallet(SecureString mnemonic, @Nullable SecureString password) {
        // Runs of whitespace count as one separator and the ends are trimmed, so "  a  b " gives
        // [a, b].
        List<String> words = toWords(mnemonic);
        try {
            MnemonicCode.INSTANCE.check(words);
        } catch (MnemonicException e) {
            throw new IllegalArgumentException("Invalid recovery phrase", e);
        }
        // A null passphrase and an empty one give the same seed, and neither counts as password
        // protected.
        String passphrase = password != null ? password.toUnsecureString() : "";
        byte[] seed = MnemonicCode.toSeed(words, passphrase);
        mMasterKey = HDKeyDerivation.createMasterPrivateKey(seed);
        mMasterKeyEd25519 = HDKeyEd25519.createMasterKey(Curve.ED25519, seed);
        // The seed is wiped only after both master keys have been derived from it.
        Arrays.fill(seed, (byte) 0);
        // The id comes from the master public key. The same phrase with another passphrase
        // therefore gives a different wallet id.
        mId = walletId(mMasterKey.getPubKey());
        // The phrase is stored normalized, as the checked words joined by single spaces, not as
        // typed.
        mMnemonic = String.join(" ", words).getBytes(StandardCharsets.UTF_8);
        mSeedPasswordProtected = !passphrase.isEmpty();
        mInitialized = true;
    }

    /** A wallet read from its file; the serializer adds the accounts and then initializes it. */
    Wallet(String id, @Nullable String name, @Nullable byte[] mnemonic, @Nullable EncryptedData encryptedMnemonic,
           boolean seedPasswordProtected, boolean seedConfirmed, DeterministicKey masterKey,
           @Nullable HDKeyEd25519 masterKeyEd25519, @Nullable KeyCrypter keyCrypter) {
        mId = Preconditions.checkNotNull(id);
        mName = name;
        mMnemonic = mnemonic;
        mEncryptedMnemonic = encryptedMnemonic;
        mSeedPasswordProtected = seedPasswordProtected;
        mSeedConfirmed = seedConfirmed;
        mMasterKey = Preconditions.checkNotNull(masterKey);
        mMasterKeyEd25519 = masterKeyEd25519;
        mKeyCrypter = keyCrypter;
        // A loaded wallet stays uninitialized until the serializer has added its accounts and
        // calls setInitialized.
        mInitialized = false;
    }

    /** The wallet id: hex SHA-256 of the secp256k1 master public key. */
    static String walletId(byte[] masterPubKey) {
        return Hex.toHexString(Sha256Hash.hash(masterPubKey));
    }

    private static List<String> toWords(CharSequence phrase) {
        List<String> words = new ArrayList<>();
        for (String word : new StringBuilder(phrase).toString().trim().split("\\s+")) {
            if (!word.isEmpty()) words.add(word);
        }
        return words;
    }

    // load and save

    /** @throws UnreadableWalletException if the file cannot be read or is no wallet file */
    public static Protos.Wallet walletProtoFromFile(File file) throws UnreadableWalletException {
        return WalletProtobufSerializer.readProtobuf(file);
    }

    /**
     * The wallet saved in walletProto, its accounts keeping their data under dbFolder. With
     * async the accounts are read in the background: {@link #isInitialized()} is false until
     * then and {@link WalletEventListener#onInitialized()} follows.
     */
    public static Wallet loadFromProto(Protos.Wallet walletProto, File dbFolder, boolean async) throws UnreadableWalletException {
        return WalletProtobufSerializer.readWallet(walletProto, dbFolder, async);
    }

    /** The id saved in a wallet file; an older file without one gets it written in. */
    public static String getWalletIdOrCreate(File file) throws IOException {
        return WalletProtobufSerializer.getWalletIdOrCreate(file);
    }

    /** Saves to file now, and later (merged within the delay) on each {@link #saveLater()}. */
    public void autosaveToFile(File file, long delay, TimeUnit timeUnit, @Nullable WalletFiles.Listener eventListener) {
        lock.lock();
        try {
            if (mWalletFiles != null) {
                // The previous writer is stopped before it is replaced, so only one writer ever
                // works for this wallet.
                mWalletFiles.shutdownAndWait();
            }
            mWalletFiles = new WalletFiles(this, file, delay, timeUnit);
            mWalletFiles.setListener(eventListener);
        } finally {
            lock.unlock();
        }
    }

    /** Writes the wallet file now (nothing without {@link #autosaveToFile}). */
    public void saveNow() {
        // The field is read once, so a concurrent delete that clears it cannot cause a null
        // between the check and the call.
        WalletFiles files = mWalletFiles;
        if (files == null) return;
        try {
            files.saveNow();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save wallet " + getIdShort(), e);
        }
    }

    public void saveLater() {
        WalletFiles files = mWalletFiles;
        if (files != null) files.saveLater();
    }

    /** Deletes the wallet file and the databases of all accounts. */
    public void delete() {
        WalletFiles files;
        lock.lock();
        try {
            // Clearing the field under the lock makes later saveNow and saveLater calls do
            // nothing. The slow shutdown then runs without holding the wallet lock.
            files = mWalletFiles;
            mWalletFiles = null;
        } finally {
            lock.unlock();
        }
        if (files != null) {
            files.shutdownAndWait();
            FileUtils.safeDelete(files.getFile());
        }
        // Deleted accounts stay listed in the wallet. Only their data is removed, and after it the
        // whole folder.
        for (WalletAccount account : getAllAccounts()) {
            account.deleteAccount();
        }
        if (mDbFolder != null) {
            FileUtils.deleteRecursive(mDbFolder);
        }
    }

    // identity

    public String getId() {
        return mId;
    }

    /** The first 16 characters of the id; names the wallet file and database folder. */
    public String getIdShort() {
        return mId.substring(0, ID_SHORT_LENGTH);
    }

    @Nullable
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    @Nullable
    public File getDbFolder() {
        return mDbFolder;
    }

    /** Puts the wallet's databases in the folder getIdShort() inside dbFolder. */
    public void setDbFolder(File dbFolder) {
        lock.lock();
        try {
            // Accounts already in the wallet are pointed at the new folder. putAccount does the
            // same for accounts added later.
            mDbFolder = new File(dbFolder, getIdShort());
            for (WalletAccount account : mAccounts.values()) {
                account.setDbFolder(mDbFolder);
            }
        } finally {
            lock.unlock();
        }
    }

    public JSONObject toJSON() {
        return new JSONObject()
                .put("_type", "Wallet")
                .put("id", getId())
                .put("name", getName());
    }

    // seed

    public boolean isSeedConfirmed() {
        return mSeedConfirmed;
    }

    public void setSeedConfirmed(boolean seedConfirmed) {
        mSeedConfirmed = seedConfirmed;
    }

    /**
     * The recovery phrase, and whether it has a BIP39 passphrase.
     *
     * @throws org.bitcoinj.crypto.KeyCrypterException if the decrypter's password is wrong
     */
    public SeedInfo getRecoveryPhrase(DECrypterElement decrypter) {
        // decrypter is used only when the wallet is encrypted, so it may be null otherwise.
        byte[] phrase = decryptMnemonic(isEncrypted() ? decrypter.getKey() : null);
        SeedInfo info = new SeedInfo();
        info.seed = new String(phrase, StandardCharsets.UTF_8);
        info.isBIP39 = mSeedPasswordProtected;
        // Only the byte copy is wiped. The returned string keeps the phrase.
        Arrays.fill(phrase, (byte) 0);
        return info;
    }

    /** Whether this phrase and passphrase are the ones this wallet was made from. */
    public boolean isOwnSeed(List<String> mnemonic, @Nullable String password) {
        try {
            MnemonicCode.INSTANCE.check(mnemonic);
        } catch (MnemonicException e) {
            return false;
        }
        byte[] seed = MnemonicCode.toSeed(mnemonic, password != null ? password : "");
        DeterministicKey masterKey = HDKeyDerivation.createMasterPrivateKey(seed);
        Arrays.fill(seed, (byte) 0);
        return isOwnMasterKey(masterKey);
    }

    private boolean isOwnMasterKey(DeterministicKey masterKey) {
        // Only public data is compared, so this works while the wallet is encrypted. Both the
        // public key and the chain code must match.
        return Arrays.equals(masterKey.getPubKey(), mMasterKey.getPubKey())
                && Arrays.equals(masterKey.getChainCode(), mMasterKey.getChainCode());
    }

    // the phrase in plain bytes; checks the key against the master key first
    private byte[] decryptMnemonic(@Nullable KeyParameter key) {
        lock.lock();
        try {
            if (isEncrypted()) {
                Preconditions.checkState(mEncryptedMnemonic != null, "The wallet has no recovery phrase");
                Preconditions.checkArgument(key != null, "The wallet is encrypted");
                // The result is discarded. A wrong key fails here with KeyCrypterException, before
                // the phrase is decrypted with it.
                mMasterKey.decrypt(mKeyCrypter, key);
                return mKeyCrypter.decrypt(mEncryptedMnemonic, key);
            }
            Preconditions.checkState(mMnemonic != null, "The wallet has no recovery phrase");
            // The caller gets a copy it may wipe. getRecoveryPhrase and upgradeMasterKeys both
            // wipe theirs.
            return mMnemonic.clone();
        } finally {
            lock.unlock();
        }
    }

    // encryption

    public boolean isEncrypted() {
        return mKeyCrypter != null;
    }

    @Nullable
    public KeyCrypter getKeyCrypter() {
        return mKeyCrypter;
    }

    /**
     * Encrypts the phrase, the master keys and every account with the decrypter's password
     * (its scrypt crypter becomes the wallet's).
     */
    public void encrypt(DECrypterElement decrypter) {
        lock.lock();
        try {
            Preconditions.checkState(!isEncrypted(), "The wallet is already encrypted");
            KeyCrypter keyCrypter = decrypter.getKeyCrypter();
            KeyParameter key = decrypter.getKey();
            // New encrypted master keys and phrase are built in locals first. A failure here
            // leaves every field as it was.
            DeterministicKey masterKey = mMasterKey.encrypt(keyCrypter, key, null);
            HDKeyEd25519 masterKeyEd25519 = mMasterKeyEd25519 != null ? mMasterKeyEd25519.toEncrypted(keyCrypter, key) : null;
            EncryptedData encryptedMnemonic = mMnemonic != null ? keyCrypter.encrypt(mMnemonic, key) : null;
            for (WalletAccount account : mAccounts.values()) {
                // Accounts that cannot be encrypted, or already are, are skipped.
                if (account.isEncryptable() && !account.isEncrypted()) {
                    account.encrypt(keyCrypter, key);
                }
            }
            // Fields are replaced only after every account has been encrypted.
            mMasterKey = masterKey;
            mMasterKeyEd25519 = masterKeyEd25519;
            mEncryptedMnemonic = encryptedMnemonic;
            // The plain phrase is zeroed before its reference is dropped. Anyone still holding
            // that array now sees zeros.
            if (mMnemonic != null) Arrays.fill(mMnemonic, (byte) 0);
            mMnemonic = null;
            mKeyCrypter = keyCrypter;
        } finally {
            lock.unlock();
        }
        // The save is queued after the lock is released.
        saveLater();
    }

    /**
     * Takes the encryption off the phrase, the master keys and every account with the decrypter's password, which
     * must be the wallet's (encrypt then sets a new one).
     *
     * @throws org.bitcoinj.crypto.KeyCrypterException if the password is wrong; the wallet is then unchanged
     */
    public void decrypt(DECrypterElement decrypter) {
        lock.lock();
        try {
            Preconditions.checkState(isEncrypted(), "The wallet is not encrypted");
            KeyParameter key = decrypter.getKey();
            // A wrong key throws here, before any account or field has changed.
            DeterministicKey masterKey = mMasterKey.decrypt(mKeyCrypter, key);
            HDKeyEd25519 masterKeyEd25519 = mMasterKeyEd25519 != null ? mMasterKeyEd25519.toDecrypted(key) : null;
            byte[] mnemonic = mEncryptedMnemonic != null ? mKeyCrypter.decrypt(mEncryptedMnemonic, key) : null;
            for (WalletAccount account : mAccounts.values()) {
                if (account.isEncrypted()) {
                    account.decrypt(key);
                }
            }
            mMasterKey = masterKey;
            mMasterKeyEd25519 = masterKeyEd25519;
            mMnemonic = mnemonic;
            mEncryptedMnemonic = null;
            // Clearing the crypter is what makes isEncrypted() false.
            mKeyCrypter = null;
        } finally {
            lock.unlock();
        }
        saveLater();
    }

    /** A decrypter bound to this wallet's crypter; the password follows with setPassword. */
    public DECrypterElement getDECrypterElement() {
        Preconditions.checkState(isEncrypted(), "The wallet is not encrypted");
        return new DECrypterElement(mKeyCrypter);
    }

    /** Success if the decrypter's password opens this wallet, else the failure. */
    public AppResult checkDecrypter(DECrypterElement decrypter) {
        try {
            if (isEncrypted()) {
                // The result is discarded. Only whether decryption throws matters, and any
                // exception, including one from a missing key, becomes a failure result.
                mMasterKey.decrypt(mKeyCrypter, decrypter.getKey());
            }
            return new AppResult(true);
        } catch (Exception e) {
            return new AppResult(e);
        }
    }

    /** The secp256k1 master key (encrypted when the wallet is). */
    public DeterministicKey getMasterKey() {
        return mMasterKey;
    }

    // upgrade

    /** Whether the wallet still lacks its ed25519 master key (older wallets). */
    public boolean walletNeedsUpgrade() {
        return mMasterKeyEd25519 == null;
    }

    /**
     * Adds the missing ed25519 master key, derived again from the recovery phrase.
     *
     * @param password the BIP39 passphrase of the phrase, or null
     * @param key the wallet's key if it is encrypted
     * @throws IllegalArgumentException if the passphrase does not give this wallet's master key
     */
    public void upgradeMasterKeys(@Nullable SecureString password, @Nullable KeyParameter key) {
        lock.lock();
        try {
            // With the ed25519 key already present nothing changes, though a save is still queued.
            if (!walletNeedsUpgrade()) return;
            // decryptMnemonic takes the same lock again, which ReentrantLock allows.
            byte[] phrase = decryptMnemonic(key);
            List<String> words = toWords(new String(phrase, StandardCharsets.UTF_8));
            Arrays.fill(phrase, (byte) 0);
            byte[] seed = MnemonicCode.toSeed(words, password != null ? password.toUnsecureString() : "");
            try {
                // A wrong passphrase still gives a valid seed, but for another wallet. It is
                // caught by comparing against the stored secp256k1 master key before any ed25519
                // key is added.
                Preconditions.checkArgument(isOwnMasterKey(HDKeyDerivation.createMasterPrivateKey(seed)),
                        "Wrong BIP39 passphrase");
                HDKeyEd25519 masterKeyEd25519 = HDKeyEd25519.createMasterKey(Curve.ED25519, seed);
                // On an encrypted wallet the new key is encrypted with the wallet's own crypter
                // and key, like the other master keys.
                mMasterKeyEd25519 = isEncrypted() ? masterKeyEd25519.toEncrypted(mKeyCrypter, key) : masterKeyEd25519;
            } finally {
                Arrays.fill(seed, (byte) 0);
            }
        } finally {
            lock.unlock();
        }
        saveLater();
    }

    /** Adds the root keys of the key schemes the account's coin gained since it was made. */
    public void upgradeAccount(WalletAccount account, @Nullable KeyParameter key) throws UpgradeAccountException {
        lock.lock();
        try {
            if (!account.canBeUpgraded()) {
                throw new UpgradeAccountException.AccountAlreadyUpgraded();
            }
            Optional<DerivationSpec> missing = ((Optional<DerivationSpec>) account.getSpec()).get().getMissingSpec();
            if (!missing.isPresent()) {
                throw new UpgradeAccountException("The account has no standard derivation");
            }
            if (account.getCoinType().curve != Curve.SECP256K1) {
                throw new UpgradeAccountException("Only secp256k1 accounts can gain key schemes");
            }
            account.addMissingRootKeys(deriveRootKeys(missing.get(), key));
        } finally {
            lock.unlock();
        }
        saveLater();
    }

    // accounts

    /**
     * A new account of the spec's coin type; an incomplete spec takes the first account index
     * the wallet has no account of that type on.
     *
     * @param generateAllKeys kept for callers; the accounts make their keys themselves
     * @param key the wallet's key if it is encrypted
     * @throws IllegalStateException if the wallet already has this account
     */
    public WalletAccount createAccount(DerivationSpec spec, boolean generateAllKeys, @Nullable KeyParameter key) {
        WalletAccount account;
        lock.lock();
        try {
            CoinType type = spec.getType();
            // An incomplete spec takes the lowest free index. Accounts of this type on indexes 0,
            // 1 and 3 give 2.
            if (!spec.isComplete()) {
                spec = spec.complete(nextAccountIndex(type));
            }
            account = type.createWalletAccount(deriveRootKeys(spec, key), mKeyCrypter, key);
        } finally {
            lock.unlock();
        }
        // The account is added after the lock is released, so listeners and events run without the
        // wallet lock.
        addAccount(account);
        return account;
    }

    private int nextAccountIndex(CoinType type) {
        Set<Integer> used = new HashSet<>();
        for (WalletAccount account : mAccounts.values()) {
            if (!account.getCoinType().equals(type)) continue;
            Optional<DerivationSpec> spec = account.getSpec();
            if (spec.isPresent() && spec.get().getAccountIndex().isPresent()) {
                used.add(spec.get().getAccountIndex().get());
            }
        }
        // Accounts without a spec or an index do not take any index.
        int index = 0;
        while (used.contains(index)) index++;
        return index;
    }

    // the root key of each scheme of a complete spec, with private keys
    @SuppressWarnings("unchecked")
    private Map deriveRootKeys(DerivationSpec spec, @Nullable KeyParameter key) {
        // Roots need private keys, so an encrypted wallet must be given its key.
        Preconditions.checkArgument(!isEncrypted() || key != null, "The wallet is encrypted: a key is needed");
        CoinType type = spec.getType();
        Map rootKeys = new LinkedHashMap<>();
        if (type.curve != Curve.SECP256K1) {
            // the Ed25519 curves share the master key; the root goes on the coin's curve
            Preconditions.checkState(mMasterKeyEd25519 != null, "The wallet needs an upgrade for " + type.getName());
            // The decrypted copy is used only for derivation. The stored master key stays as it
            // was.
            HDKeyEd25519 masterKey = isEncrypted() ? mMasterKeyEd25519.toDecrypted(key) : mMasterKeyEd25519;
            for (Map.Entry<KeyScheme, List<ChildNumber>> entry : spec.getDerivation().entrySet()) {
                // Each scheme's path is walked from the master key.
                HDKeyEd25519 rootKey = masterKey;
                for (ChildNumber child : entry.getValue()) {
                    rootKey = rootKey.deriveChildKey(child);
                }
                rootKeys.put(entry.getKey(), rootKey.withCurve(type.curve));
            }
        } else {
            DeterministicKey masterKey = isEncrypted() ? mMasterKey.decrypt(mKeyCrypter, key) : mMasterKey;
            DeterministicHierarchy hierarchy = new DeterministicHierarchy(masterKey);
            for (Map.Entry<KeyScheme, List<ChildNumber>> entry : spec.getDerivation().entrySet()) {
                // The path is absolute from the master key, and missing nodes are created.
                // dropParent keeps the stored root from pointing back up the tree.
                rootKeys.put(entry.getKey(), hierarchy.get(entry.getValue(), false, true).dropParent());
            }
        }
        return rootKeys;
    }

    /**
     * Adds an account to the wallet and its database folder.
     *
     * @throws IllegalStateException if the wallet already has an account with its id
     */
    public void addAccount(WalletAccount account) {
        // The account is stored before anyone is told of it.
        putAccount(account);
        for (WalletEventListener listener : mListeners) {
            listener.onWalletAccountAdded(account);
        }
        EventBus.getDefault().post(new WalletEvent(WalletEvent.EventType.WALLET_ACCOUNT_ADDED));
        saveLater();
    }

    // adds without events (also for the serializer)
    void putAccount(WalletAccount account) {
        lock.lock();
        try {
            Preconditions.checkState(!mAccounts.containsKey(account.getId()),
                    "The wallet already has the account " + account.getId());
            // The account is attached to the wallet before it becomes visible in the map.
            account.setWallet(this);
            if (mDbFolder != null) {
                account.setDbFolder(mDbFolder);
            }
            mAccounts.put(account.getId(), account);
        } finally {
            lock.unlock();
        }
    }

    /** Removes the account and deletes its database; null if there is none with this id. */
    @Nullable
    public WalletAccount deleteAccount(String id) {
        WalletAccount account;
        lock.lock();
        try {
            account = mAccounts.remove(id);
        } finally {
            lock.unlock();
        }
        // An unknown id gives null with no events and no save.
        if (account == null) return null;
        account.deleteAccount();
        account.setWallet(null);
        for (WalletEventListener listener : mListeners) {
            listener.onWalletAccountDeleted(account);
        }
        EventBus.getDefault().post(new WalletEvent(WalletEvent.EventType.WALLET_ACCOUNT_DELETED));
        saveLater();
        return account;
    }

    /** Puts the accounts in the order of these ids; the others follow in their old order. */
    public void sortAccounts(List<String> ids) {
        lock.lock();
        try {
            // Unknown ids are skipped, and a repeated id keeps its first place. Accounts [a, b, c]
            // with ids [c, x, a] give [c, a, b].
            LinkedHashMap<String, WalletAccount> sorted = new LinkedHashMap<>();
            for (String id : ids) {
                WalletAccount account = mAccounts.get(id);
                if (account != null) sorted.put(id, account);
            }
            for (WalletAccount account : mAccounts.values()) {
                sorted.putIfAbsent(account.getId(), account);
            }
            mAccounts.clear();
            mAccounts.putAll(sorted);
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    public WalletAccount getAccount(String id) {
        lock.lock();
        try {
            return mAccounts.get(id);
        } finally {
            lock.unlock();
        }
    }

    public List<WalletAccount> getAllAccounts() {
        lock.lock();
        try {
            // A snapshot, so the getAccounts variants iterate without holding the lock.
            return ImmutableList.copyOf(mAccounts.values());
        } finally {
            lock.unlock();
        }
    }

    /** The accounts of this type, or of the coin a token of this type lives on. */
    public List<WalletAccount> getAccounts(CoinType type) {
        List<WalletAccount> accounts = new ArrayList<>();
        for (WalletAccount account : getAllAccounts()) {
            if (account.isType(type)) accounts.add(account);
        }
        return accounts;
    }

    public List<WalletAccount> getAccounts(List<CoinType> types) {
        List<WalletAccount> accounts = new ArrayList<>();
        for (WalletAccount account : getAllAccounts()) {
            for (CoinType type : types) {
                if (account.isType(type)) {
                    accounts.add(account);
                    // An account matching several of the types is listed once.
                    break;
                }
            }
        }
        return accounts;
    }

    /** The accounts that can send to this address. */
    public List<WalletAccount> getAccounts(AbstractAddress address) {
        List<WalletAccount> accounts = new ArrayList<>();
        for (WalletAccount account : getAllAccounts()) {
            if (account.isType(address)) accounts.add(account);
        }
        return accounts;
    }

    public boolean isAccountExists(String id) {
        return getAccount(id) != null;
    }

    public boolean isAccountExists(CoinType type) {
        return !getAccounts(type).isEmpty();
    }

    /** One entry per account of the type (for a token: per account of its coin). */
    public List<CoinAccount> getCoinAccounts(CoinType type) {
        List<CoinAccount> coinAccounts = new ArrayList<>();
        for (WalletAccount account : getAccounts(type)) {
            coinAccounts.add(new CoinAccount(account, type));
        }
        return coinAccounts;
    }

    public List<CoinAccount> getCoinAccounts(List<CoinType> types) {
        List<CoinAccount> coinAccounts = new ArrayList<>();
        for (CoinType type : types) {
            // Here an account is listed once per matching type, so it can appear more than once.
            coinAccounts.addAll(getCoinAccounts(type));
        }
        return coinAccounts;
    }

    /** The accounts whose coin offers this service. */
    public List<CoinAccount> getCoinAccounts(ServiceSpec.ServiceType serviceType) {
        List<CoinAccount> coinAccounts = new ArrayList<>();
        for (WalletAccount account : getAllAccounts()) {
            if (account.getCoinType().hasService(serviceType)) {
                coinAccounts.add(new CoinAccount(account));
            }
        }
        return coinAccounts;
    }

    /** As {@link #getCoinAccounts(List)} for a JSON array of coin type ids; unknown ids are left out. */
    public List<CoinAccount> getCoinAccounts(String jsonIds) {
        return getCoinAccounts(typesFromJson(jsonIds));
    }

    /** One entry per account and one per favourite sub-type of each account. */
    public List<CoinAccount> getAllCoinAccounts() {
        List<CoinAccount> coinAccounts = new ArrayList<>();
        for (WalletAccount account : getAllAccounts()) {
            coinAccounts.add(new CoinAccount(account));
            for (Object subType : account.favoriteSubTypes()) {
                coinAccounts.add(new CoinAccount(account, (CoinType) subType));
            }
        }
        return coinAccounts;
    }

    /** {@link #getAllCoinAccounts()} limited to the coin types of a JSON array of ids (all if null or empty). */
    public List<CoinAccount> getAllCoinAccounts(@Nullable String filter) {
        // An array whose ids are all unknown gives every account, not none.
        List<CoinType> types = filter != null && !filter.isEmpty() ? typesFromJson(filter) : null;
        if (types == null || types.isEmpty()) {
            return getAllCoinAccounts();
        }
        List<CoinAccount> coinAccounts = new ArrayList<>();
        for (CoinAccount coinAccount : getAllCoinAccounts()) {
            if (types.contains(coinAccount.getCoinType())) coinAccounts.add(coinAccount);
        }
        return coinAccounts;
    }

    private static List<CoinType> typesFromJson(String jsonIds) {
        JSONArray ids = new JSONArray(jsonIds);
        List<CoinType> types = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            // Unknown ids are left out rather than failing.
            if (CoinID.hasCoinType(id)) types.add(CoinID.typeFromId(id));
        }
        return types;
    }

    // state and listeners

    /** False while the accounts of a wallet loaded in the background are being read. */
    public boolean isInitialized() {
        return mInitialized;
    }

    /** Whether an account is still loading its balance or history. */
    public boolean isLoading() {
        for (WalletAccount account : getAllAccounts()) {
            if (account.isLoading()) return true;
        }
        return false;
    }

    public void addListener(WalletEventListener listener) {
        mListeners.add(listener);
    }

    public boolean removeListener(WalletEventListener listener) {
        return mListeners.remove(listener);
    }

    // for the serializer

    void setInitialized() {
        // The flag is set before listeners run, so they see isInitialized() true.
        mInitialized = true;
        for (WalletEventListener listener : mListeners) {
            listener.onInitialized();
        }
        EventBus.getDefault().post(new WalletEvent(WalletEvent.EventType.WALLET_INITIALIZED));
    }

    void addUnreadPocket(Protos.WalletPocket pocket) {
        lock.lock();
        try {
            mUnreadPockets.add(pocket);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Lets the serializer hold the wallet lock while it reads the wallet's state.
     */
    ReentrantLock getLock() {
        return lock;
    }

    @Nullable
    byte[] getMnemonic() {
        // The wallet's own array, not a copy. encrypt zeroes it.
        return mMnemonic;
    }

    @Nullable
    EncryptedData getEncryptedMnemonic() {
        return mEncryptedMnemonic;
    }

    boolean isSeedPasswordProtected() {
        return mSeedPasswordProtected;
    }

    @Nullable
    HDKeyEd25519 getMasterKeyEd25519() {
        return mMasterKeyEd25519;
    }

    List<Protos.WalletPocket> getUnreadPockets() {
        // The live list, not a copy.
        return mUnreadPockets;
    }
}
