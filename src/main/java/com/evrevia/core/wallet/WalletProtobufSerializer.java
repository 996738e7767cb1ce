/*
 * Turns a Wallet into its protobuf message and back, and writes that message to disk. toProtobuf
 * copies the wallet's fields and each account's key chains while holding the wallet lock.
 * readWallet validates a parsed message, builds the Wallet, then reads the accounts either on the
 * caller's thread or on a daemon loader thread. Accounts the non-strict path cannot read are kept
 * as unread pockets, which toProtobuf writes back after the loaded ones. writeToFile is the only
 * place a file is written, also for getWalletIdOrCreate.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.CoinID;
import com.evrevia.core.crypto.ed25519.HDKeyEd25519;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.FileUtils;
import com.evrevia.core.util.KeyUtils;
import com.google.protobuf.ByteString;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.EncryptedData;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bitcoinj.wallet.UnreadableWalletException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes a {@link Wallet} as the Protos.Wallet message of src/main/proto/wallet.proto:
 * the recovery phrase, the master keys, the scrypt parameters of an encrypted wallet and one
 * WalletPocket per account, in the wallet's order.
 */
public class WalletProtobufSerializer {
    private static final Logger log = LoggerFactory.getLogger(WalletProtobufSerializer.class);
    /**
     * readWallet accepts any saved version up to this value, so while it is 1 a file marked 0 or 1
     * loads and one marked 2 is rejected.
     */
    private static final int CURRENT_VERSION = 1;

    /** @throws UnreadableWalletException with msg if cond is false */
    public static void assertWalletState(boolean cond, String msg) throws UnreadableWalletException {
        if (!cond) {
            throw new UnreadableWalletException(msg);
        }
    }

    static Protos.Wallet toProtobuf(Wallet wallet) {
        // All fields are read while holding the wallet's lock; the finally below releases it even
        // when the scrypt check throws.
        wallet.getLock().lock();
        try {
            Protos.Wallet.Builder builder = Protos.Wallet.newBuilder()
                    .setVersion(CURRENT_VERSION)
                    .setId(wallet.getId())
                    .setSeedPasswordProtected(wallet.isSeedPasswordProtected())
                    .setSeedConfirmed(wallet.isSeedConfirmed())
                    .setMasterKey(KeyUtils.toProtobuf(wallet.getMasterKey()));
            if (wallet.getName() != null) {
                builder.setName(wallet.getName());
            }
            // An encrypted phrase takes precedence over a plain one; with neither, no seed is
            // written and readWallet then leaves both phrase fields null.
            Protos.Key.Builder seed = Protos.Key.newBuilder().setType(Protos.Key.Type.MNEMONIC);
            if (wallet.getEncryptedMnemonic() != null) {
                builder.setSeed(seed.setEncryptedData(toProtobuf(wallet.getEncryptedMnemonic())));
            } else if (wallet.getMnemonic() != null) {
                builder.setSeed(seed.setSecretBytes(ByteString.copyFrom(wallet.getMnemonic())));
            }
            if (wallet.getMasterKeyEd25519() != null) {
                builder.setMasterKeyEd25519(wallet.getMasterKeyEd25519().toProtobuf());
            }
            // The saved form holds only scrypt parameters (salt, N, r, p), so any other crypter
            // type throws here rather than writing parameters readWallet could not rebuild.
            if (wallet.isEncrypted()) {
                if (!(wallet.getKeyCrypter() instanceof KeyCrypterScrypt)) {
                    throw new IllegalStateException("Only scrypt encrypted wallets can be saved");
                }
                org.bitcoinj.wallet.Protos.ScryptParameters scrypt =
                        ((KeyCrypterScrypt) wallet.getKeyCrypter()).getScryptParameters();
                builder.setEncryptionType(Protos.Wallet.EncryptionType.ENCRYPTED_SCRYPT_AES)
                        .setEncryptionParameters(Protos.ScryptParameters.newBuilder()
                                .setSalt(scrypt.getSalt())
                                .setN(scrypt.getN())
                                .setR(scrypt.getR())
                                .setP(scrypt.getP()));
            }
            // Pockets follow getAllAccounts order; each takes its coin id, account id and key
            // chains from the account, and a description only when one is set.
            for (WalletAccount account : wallet.getAllAccounts()) {
                Protos.WalletPocket.Builder pocket = Protos.WalletPocket.newBuilder()
                        .setNetworkIdentifier(account.getCoinType().getId())
                        .setId(account.getId())
                        .addAllKeyChain(account.serializeKeychainToProtobuf());
                if (account.getDescription() != null) {
                    pocket.setDescription(account.getDescription());
                }
                builder.addPockets(pocket);
            }
            // Unread pockets go after the loaded ones, so a save keeps accounts readAccounts could
            // not parse, and the next load tries them again.
            builder.addAllPockets(wallet.getUnreadPockets());
            return builder.build();
        } finally {
            wallet.getLock().unlock();
        }
    }

    /**
     * Both byte arrays are copied into immutable ByteStrings; readWallet rebuilds EncryptedData
     * from the same two fields in the same roles.
     */
    private static Protos.EncryptedData toProtobuf(EncryptedData data) {
        return Protos.EncryptedData.newBuilder()
                .setInitialisationVector(ByteString.copyFrom(data.initialisationVector))
                .setEncryptedPrivateKey(ByteString.copyFrom(data.encryptedBytes))
                .build();
    }

    static Protos.Wallet readProtobuf(File file) throws UnreadableWalletException {
        // try-with-resources closes the stream even when parsing fails; a malformed message
        // surfaces as InvalidProtocolBufferException, an IOException, and is rethrown as
        // UnreadableWalletException.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return Protos.Wallet.parseFrom(in);
        } catch (IOException e) {
            throw new UnreadableWalletException("Could not read the wallet file " + file + ": " + e.getMessage(), e);
        }
    }

    static Wallet readWallet(final Protos.Wallet walletProto, File dbFolder, boolean async) throws UnreadableWalletException {
        assertWalletState(walletProto.getVersion() <= CURRENT_VERSION,
                "The wallet file version " + walletProto.getVersion() + " is newer than this program");
        KeyCrypter keyCrypter = null;
        // Any other encryption type leaves keyCrypter null, and the rest of the load treats the
        // wallet as unencrypted.
        if (walletProto.getEncryptionType() == Protos.Wallet.EncryptionType.ENCRYPTED_SCRYPT_AES) {
            assertWalletState(walletProto.hasEncryptionParameters(), "The encrypted wallet has no scrypt parameters");
            Protos.ScryptParameters scrypt = walletProto.getEncryptionParameters();
            keyCrypter = new KeyCrypterScrypt(org.bitcoinj.wallet.Protos.ScryptParameters.newBuilder()
                    .setSalt(scrypt.getSalt()).setN(scrypt.getN()).setR(scrypt.getR()).setP(scrypt.getP()).build());
        }

        assertWalletState(walletProto.getMasterKey().getType() == Protos.Key.Type.DETERMINISTIC_KEY,
                "The master key is not a deterministic key");
        DeterministicKey masterKey = KeyUtils.getDeterministicKey(walletProto.getMasterKey(), null, keyCrypter);
        // Rejects a master key whose encryption disagrees with the header: an encrypted key in a
        // plain wallet, or a plain key in an encrypted one.
        assertWalletState(masterKey.isEncrypted() == (keyCrypter != null), "The master key encryption does not match the wallet's");
        HDKeyEd25519 masterKeyEd25519 = null;
        if (walletProto.hasMasterKeyEd25519()) {
            masterKeyEd25519 = HDKeyEd25519.fromProtobuf(walletProto.getMasterKeyEd25519(), keyCrypter);
        }

        byte[] mnemonic = null;
        EncryptedData encryptedMnemonic = null;
        if (walletProto.hasSeed()) {
            Protos.Key seed = walletProto.getSeed();
            assertWalletState(seed.getType() == Protos.Key.Type.MNEMONIC, "The seed is not a recovery phrase");
            // The phrase must match the wallet: encrypted data needs a crypter, while a plain
            // phrase needs no crypter and present secret bytes; a message without a seed skips
            // both checks.
            if (seed.hasEncryptedData()) {
                assertWalletState(keyCrypter != null, "The recovery phrase of an unencrypted wallet is encrypted");
                encryptedMnemonic = new EncryptedData(
                        seed.getEncryptedData().getInitialisationVector().toByteArray(),
                        seed.getEncryptedData().getEncryptedPrivateKey().toByteArray());
            } else {
                assertWalletState(keyCrypter == null && seed.hasSecretBytes(), "The recovery phrase is missing or not encrypted");
                mnemonic = seed.getSecretBytes().toByteArray();
            }
        }

        // A message without an id gets one from the master public key, the same derivation
        // getWalletIdOrCreate uses before writing it back.
        String id = walletProto.hasId() ? walletProto.getId() : Wallet.walletId(masterKey.getPubKey());
        final Wallet wallet = new Wallet(id, walletProto.hasName() ? walletProto.getName() : null,
                mnemonic, encryptedMnemonic, walletProto.getSeedPasswordProtected(), walletProto.getSeedConfirmed(),
                masterKey, masterKeyEd25519, keyCrypter);
        wallet.setDbFolder(dbFolder);

        // Every coin id is checked before any account is read, so an unknown coin fails the load
        // on the caller's thread even in async mode, where account errors are otherwise only
        // logged.
        for (Protos.WalletPocket pocket : walletProto.getPocketsList()) {
            assertWalletState(CoinID.hasCoinType(pocket.getNetworkIdentifier()),
                    "Unknown coin type " + pocket.getNetworkIdentifier());
        }
        // In async mode the Wallet is returned before its accounts exist; setInitialized in the
        // finally marks loading done even if reading throws, and WalletFiles waits for that flag
        // before it saves.
        if (async) {
            // The lambda can capture only effectively final variables, and keyCrypter is assigned
            // twice above, so it is copied into a final local.
            final KeyCrypter crypter = keyCrypter;
            Thread loader = new Thread(() -> {
                try {
                    readAccounts(wallet, walletProto, crypter, false);
                } catch (UnreadableWalletException e) {
                    // not thrown when not strict
                    CrashReporter.getInstance().logException(e);
                } finally {
                    wallet.setInitialized();
                }
            }, "wallet-loader-" + wallet.getIdShort());
            // As a daemon thread the loader does not keep the JVM running if loading is still
            // going on at exit.
            loader.setDaemon(true);
            loader.start();
        } else {
            // The synchronous path is strict, so the first unreadable account aborts the load and
            // no Wallet is returned.
            readAccounts(wallet, walletProto, keyCrypter, true);
            wallet.setInitialized();
        }
        return wallet;
    }

    // strict: the first account that cannot be read fails the load; else it is logged and kept as saved
    private static void readAccounts(Wallet wallet, Protos.Wallet walletProto, @Nullable KeyCrypter keyCrypter,
                                     boolean strict) throws UnreadableWalletException {
        for (Protos.WalletPocket pocket : walletProto.getPocketsList()) {
            try {
                // The pocket's coin id picks the reader; RuntimeException is caught too, so in
                // non-strict mode one bad account cannot stop the loop.
                WalletAccount account = CoinID.typeFromId(pocket.getNetworkIdentifier()).readWallet(pocket, keyCrypter);
                wallet.putAccount(account);
            } catch (UnreadableWalletException | RuntimeException e) {
                if (strict) {
                    // A RuntimeException is wrapped with the pocket id so the caller sees only
                    // UnreadableWalletException.
                    throw e instanceof UnreadableWalletException ? (UnreadableWalletException) e
                            : new UnreadableWalletException("Could not read the account " + pocket.getId() + ": " + e, e);
                }
                log.error("Could not read the account {} of {}", pocket.getId(), pocket.getNetworkIdentifier(), e);
                CrashReporter.getInstance().logException(e);
                // The raw pocket is kept so toProtobuf writes it back unchanged instead of
                // dropping the account.
                wallet.addUnreadPocket(pocket);
            }
        }
    }

    /** The id saved in a wallet file; a file without one gets the id of its master key written in. */
    static String getWalletIdOrCreate(File file) throws IOException {
        Protos.Wallet walletProto;
        // Parses the file directly, with none of readWallet's checks and no account loading.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            walletProto = Protos.Wallet.parseFrom(in);
        }
        if (walletProto.hasId()) {
            return walletProto.getId();
        }
        // Uses the same derivation as readWallet, so both give one file the same id; the file is
        // rewritten once so later calls read the id directly.
        String id = Wallet.walletId(walletProto.getMasterKey().getPublicKey().toByteArray());
        writeToFile(walletProto.toBuilder().setId(id).build(), file);
        return id;
    }

    /** Writes a temporary file beside file and moves it over file. */
    static void writeToFile(Protos.Wallet walletProto, File file) throws IOException {
        // The absolute path ensures a bare file name still has a parent directory, and the temp
        // file lands beside the target, on the same file system.
        File directory = file.getAbsoluteFile().getParentFile();
        FileUtils.createFolderIfNeed(directory);
        File temp = File.createTempFile("wallet", ".tmp", directory);
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                walletProto.writeTo(out);
                // Forces the bytes onto the device before the replace, so the file that takes the
                // wallet's name is complete on disk.
                out.getFD().sync();
            }
            FileUtils.replaceFile(temp, file);
        } finally {
            // Removes the temp file if it is still there, as after a failed write or replace.
            if (temp.exists()) temp.delete();
        }
    }
}
