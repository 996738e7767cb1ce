/*
 * Keeps a CryptoNote-style wallet account with one address built from the public halves of its
 * spend and view keys. An in-memory WalletTransactions store tracks outputs, balances and a status
 * string, and a database keeps copies of the transactions. Server status notifications
 * (notifyStatus, notifyNewTx, notifyDroppedPoolTx, notifyReorg) act only when the given status
 * differs from the store's. They lead to history requests, to onTransactionHistory, to
 * per-transaction fetches, and to onTransactionUpdate, which scans each received transaction into
 * the store, saves it and pushes key images and tx keys back to the server. To send,
 * completeTransaction has the server build an unsigned transaction from the spendable outputs,
 * signTransaction signs it locally with decrypted key copies, and broadcastTxSync caches tx keys
 * and key images in properties before it broadcasts. Swapping key encryption and reading key state
 * happen under the inherited lock.
 */
package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.crypto.monerokey.MoneroKey;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.ResetKeyException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.exceptions.UnsupportedCoinTypeException;
import com.evrevia.core.network.AddressStatus;
import com.evrevia.core.network.BlockHeader;
import com.evrevia.core.network.CnServerClient;
import com.evrevia.core.network.HistoryTx;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.UTXOBlockchainEventListener;
import com.evrevia.core.protos.Protos;
import com.evrevia.core.util.KeyUtils;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.DerivationSpec;
import com.evrevia.core.wallet.KeyScheme;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.SignedMessage;
import com.evrevia.core.wallet.Wallet;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.WalletAccountEventListener;
import com.evrevia.core.wallet.families.cryptonote.WalletTransactions.KeyImageWithIdx;
import com.evrevia.core.wallet.families.cryptonote.WalletTransactions.TxInfo;
import com.evrevia.core.wallet.families.cryptonote.WalletTransactions.TxSecretKeys;
import com.evrevia.core.wallet.families.cryptonote.WalletTransactions.UnspentOutputDetails;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import mjson.Json;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.utils.ListenerRegistration;
import org.bitcoinj.utils.Threading;
import org.bouncycastle.crypto.params.KeyParameter;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CnAccount extends AbstractWallet<CnTransaction, CnAddress> implements UTXOBlockchainEventListener<CnTransaction, CnAddress> {
    /**
     * Not final: encrypt and decrypt replace the whole key object, so reads of its encryption
     * state go through the lock.
     */
    private CnFamilyKey keys;
    /**
     * Fixed at construction and never replaced; it serves as the receive, change, refund and only
     * active address.
     */
    private final CnAddress address;
    private static final KeyScheme DERIVATION_SCHEME = KeyScheme.DEFAULT;
    /**
     * Holds the scanned transactions, outputs and balances; setWallet refills it from the
     * database, and its status string decides whether the notify methods do anything.
     */
    private WalletTransactions txs;
    /**
     * Null while disconnected: onConnection sets it and onDisconnect clears it, which is why most
     * uses test isConnected() or null first.
     */
    private @Nullable CnServerClient blockchainConnection;
    private static final Logger log = LoggerFactory.getLogger(CnAccount.class);

    /**
     * First part of the property keys for cached tx data, formatted as prefix, coin name and tx
     * hash hex joined by dashes.
     */
    private static final String CN_TX_DATA_KEY_PREFIX = "Monero";


    /**
     * Builds the family keys from a root key; the account id comes from the root public key, and
     * an address failure becomes unchecked because the account cannot exist without its address.
     */
    public CnAccount(DeterministicKey rootKey, CoinType type, KeyCrypter crypter, KeyParameter key) {
        super(type, KeyUtils.getPublicKeyId(type, rootKey.getPubKey()));
        this.keys = new CnFamilyKey(rootKey, crypter, key);
        try {
            this.address = new CnAddress(type, false, null, this.keys.getSecretSpendKey().getPubKey(), this.keys.getSecretViewKey().getPubKey());
        } catch (AddressMalformedException e) {
            throw new RuntimeException(e);
        }
        this.txs = new WalletTransactions();
    }

    /**
     * Restores an account from an id and ready-made family keys; type and keys must not be null.
     */
    public CnAccount(String id, CnFamilyKey keys, CoinType type) {
        super(Preconditions.checkNotNull(type), id);
        this.keys = Preconditions.checkNotNull(keys);
        try {
            this.address = new CnAddress(type, false, null, this.keys.getSecretSpendKey().getPubKey(), this.keys.getSecretViewKey().getPubKey());
        } catch (AddressMalformedException e) {
            throw new RuntimeException(e);
        }
        this.txs = new WalletTransactions();
    }

    /**
     * Same as the restoring constructor, with the id derived from the family key's public key.
     */
    public CnAccount(CnFamilyKey keys, CoinType type) {
        this(KeyUtils.getPublicKeyId(type, keys.getPublicKey()), keys, type);

    }

    public MoneroKey getSecretViewKey() {
        return keys.getSecretViewKey();
    }

    public MoneroKey getSecretSpendKey() {
        return keys.getSecretSpendKey();
    }

    public MoneroKey getSecretExtraKey() {
        return keys.getSecretExtraKey();
    }

    @Override
    public void onConnection(BlockchainConnection blockchainConnection) {
        mIsLoading = true;
        this.blockchainConnection = (CnServerClient) blockchainConnection;
        this.blockchainConnection.getCnTxsWithMissingData();
        queueOnConnectivity();

    }

    @Override
    public void onDisconnect() {
        this.blockchainConnection = null;
        queueOnConnectivity();
    }

    @Override
    public boolean hasPrivKey() {
        return this.keys.hasPrivKey();
    }

    @Override
    public Value getBalance() {
        return mCoinType.value(txs.getBalance());
    }

    @Override
    public Value getBalance(CoinType coinType) throws UnsupportedCoinTypeException {
        if ((mCoinType == null) || (mCoinType.equals(coinType))) {
            return getBalance();
        } else {
            return super.getBalance(coinType);
        }
    }

    @Override
    public Value getUnlockedBalance() {
        return mCoinType.value(txs.getUnlockedBalance(mCoinType, getLastBlockSeenHeight()));
    }

    @Override
    public void resetAccount() {
        getDbTransactions().remove(ObjectFilters.ALL);
        txs.reset();
        super.resetAccount();
    }

    @Override
    public boolean isConnected() {
        return blockchainConnection != null && blockchainConnection.isActivelyConnected();
    }

    @Override
    public void disconnect() {
        if (blockchainConnection != null) {
            blockchainConnection.removeEventListener(this);
            blockchainConnection.stopAsync();
        }
    }

    @Override
    public CnAddress getChangeAddress() {
        return getReceiveAddress();
    }

    @Override
    public CnAddress getReceiveAddress() {
        try {
            return new CnAddress(address);
        } catch (AddressMalformedException e) {
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }

    @Override
    public CnAddress getRefundAddress(boolean isManualAddressManagement) {
        return getReceiveAddress();
    }

    @Override
    public CnAddress getReceiveAddress(boolean isManualAddressManagement) {
        return getReceiveAddress();
    }

    @Override
    public Optional<CnAddress> getRefundAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        return scheme == DERIVATION_SCHEME ? Optional.of(getRefundAddress(isManualAddressManagement)) : Optional.<CnAddress>absent();
    }

    @Override
    public Optional<CnAddress> getReceiveAddress(KeyScheme scheme, boolean isManualAddressManagement) {
        return scheme == DERIVATION_SCHEME ? Optional.of(getReceiveAddress(isManualAddressManagement)) : Optional.<CnAddress>absent();
    }

    @Override
    public Optional<DerivationSpec> getSpec() {
        return Optional.of(DerivationSpec.of(mCoinType, DERIVATION_SCHEME, keys.getRootKey().getPath()));
    }

    /**
     * Saves tx keys and key images as one JSON object under the per-transaction property key; a
     * null part is stored as JSON null, and a later call for the same hash overwrites the entry.
     */
    private void storeCnTxData(Hash txHash, TxSecretKeys txKeys, List<KeyImageWithIdx> kiwis){
        String key = String.format("%s-%s-%s", CN_TX_DATA_KEY_PREFIX, mCoinType.getName(), txHash.toHex());
        Json jo = Json.object();
        jo.set("tx_keys", txKeys==null? null : txKeys.toJson());
        jo.set("key_images_idx", kiwis==null ? null : KeyImageWithIdx.toJson(kiwis));
        setProperty(key, jo.toString());
    }

    /**
     * Returns null when there is no entry, when tx_keys is missing or JSON null, or when parsing
     * fails; a parse failure is logged locally and, if connected, remotely.
     */
    protected TxSecretKeys readCnTxSecretKeys(Hash txHash){
        String key = String.format("%s-%s-%s", CN_TX_DATA_KEY_PREFIX, mCoinType.getName(), txHash.toHex());
        String t = getProperty(key, String.class, null);
        if (t == null){
            return null;
        }

        try{
            Json jo = Json.read(t);
            if (!jo.has("tx_keys") || jo.at("tx_keys").isNull()){
                return null;
            }

            return TxSecretKeys.fromJson(jo.at("tx_keys"));
        } catch (Exception ex){
            String st = String.format("Failed to read data for key: %s", key);
            log.error(st, ex);
            if (blockchainConnection != null) {
                blockchainConnection.remoteLog_error(st, ex);
            }
        }
        return null;

    }

    /**
     * Same lookup as readCnTxSecretKeys but for the key-image list; its error message also
     * includes the raw stored value.
     */
    private List<KeyImageWithIdx> readCnTxKeyImagesWithIdx(Hash txHash){
        String key = String.format("%s-%s-%s", CN_TX_DATA_KEY_PREFIX, mCoinType.getName(), txHash.toHex());
        String t = getProperty(key, String.class, null);
        if (t == null){
            return null;
        }

        try{
            Json jo = Json.read(t);
            if (!jo.has("key_images_idx") || jo.at("key_images_idx").isNull()){
                return null;
            }

            return KeyImageWithIdx.fromJsonList(jo.at("key_images_idx"));
        } catch (Exception ex){
            String st = String.format("Failed to read data for key: %s, value: %s", key, t);
            log.error(st, ex);
            if (blockchainConnection != null) {
                blockchainConnection.remoteLog_error(st, ex);
            }
        }
        return null;

    }

    @Override
    public AppResult<CnTransaction> broadcastTxSync(final CnTransaction tx) {
        AppResult<CnTransaction> result;
        if (isConnected()) {
            storeCnTxData(tx.getCnHash(), tx.getTxKeys(), tx.getKeyImagesWithIdxs());
            result = blockchainConnection.broadcastTxSync(tx);

            if (result.isSuccess()) {
                // A successful broadcast goes through onTransactionUpdate, so the sent transaction
                // is scanned into the store at once.
                onTransactionBroadcast(tx);
            } else {
                onTransactionBroadcastError(tx);
            }
        } else {
            return new AppResult<>(new TransactionBroadcastException("No connection available"));
        }
        return result;
    }

    @Override
    public List<CnAddress> getActiveAddresses() {
        return ImmutableList.of(address);
    }

    @Override
    public boolean isEncrypted() {
        lock.lock();
        try {
            return this.keys.isEncrypted();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public KeyCrypter getKeyCrypter() {
        lock.lock();
        try {
            return this.keys.getKeyCrypter();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void encrypt(KeyCrypter keyCrypter, KeyParameter aesKey) {
        Preconditions.checkNotNull(keyCrypter);
        Preconditions.checkNotNull(aesKey);
        lock.lock();
        try {
            this.keys = this.keys.toEncrypted(keyCrypter, aesKey);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void decrypt(KeyParameter aesKey) {
        Preconditions.checkNotNull(aesKey);
        lock.lock();
        try {
            this.keys = this.keys.toDecrypted(aesKey);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addEventListener(WalletAccountEventListener listener) {
        addEventListener(listener, Threading.USER_THREAD);
    }

    @Override
    public void addEventListener(WalletAccountEventListener listener, Executor executor) {
        listeners.add(new ListenerRegistration<>(listener, executor));
    }

    @Override
    public boolean removeEventListener(WalletAccountEventListener listener) {
        return ListenerRegistration.removeFromList(listener, listeners);
    }

    @Override
    public boolean isAddressMine(CnAddress address) {
        return false;
    }


    @Override
    public SendRequest getEmptyWalletRequest(CnAddress destination, byte[] paymentId) throws WalletAccount.WalletAccountException {
        return CnSendRequest.emptyWallet(this, destination, paymentId);
    }

    @Override
    public SendRequest getSendToRequest(CnAddress destination, Value amount, byte[] paymentId) throws WalletAccount.WalletAccountException {
        return CnSendRequest.to(this, destination, amount, paymentId);
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccount.WalletAccountException {
        log.info(txs.toJson().toString());
        if (blockchainConnection == null) {
            throw new WalletAccount.WalletAccountException("No connection available");
        }

        CnSendRequest cnReq = checkSendRequest(request);

        // Outputs are grouped by the hash of their transaction and filtered against the last seen
        // block height.
        HashMap<String, UnspentOutputDetails> spendableOutputs = txs.getSpendableOutputs(mCoinType, getLastBlockSeenHeight());
        boolean sweep = request.isEmptyWallet();

        // Prepare transaction request
        CnServerClient.TxRequest txr = new CnServerClient.TxRequest();
        txr.setEmptyWallet(sweep, 1);

        // Fill destination address and amount, sweep handling
        int dest_count = 0;
        for(SendRequest.Destination<CnAddress> destination : cnReq.getDestinations()){
            // In a sweep every destination amount is sent as zero; the count check runs after
            // adding, so a second destination throws before anything reaches the server.
            long send_amount = destination.amount.getValue();
            if (sweep){
                send_amount = 0;
            }

            txr.addDestination(destination.to.toString(), send_amount);
            dest_count += 1;
            if (sweep && dest_count > 1){
                throw new WalletAccount.WalletAccountException("Emptying wallet requires a single destination");
            }
        }

        // Fill transaction inputs from previous outputs
        for(String txHash : spendableOutputs.keySet()){
            // Each source transaction is sent with its output indexes and its miner-transaction
            // flag.
            UnspentOutputDetails uod = spendableOutputs.get(txHash);
            txr.addOutputTx(txHash.toString(), uod.idxs, uod.minerTx);
        }

        // PaymentID
        String paymentId = request.getPaymentId();
        // Only payment ids of 16 or 64 characters are passed on; any other length is dropped
        // without error.
        if (paymentId != null && (paymentId.length() == 16 || paymentId.length() == 64)){
            txr.setPaymentId(paymentId);
        }

        // Build unsigned
        try {
            // The server's JSON reply carries either an error object whose message becomes the
            // exception, or a result holding the unsigned transaction data.
            Json result = blockchainConnection.buildCnTransaction(txr);
            if (result.has("error")){
                throw new WalletAccount.WalletAccountException(result.at("error").at("message").asString());
            }

            cnReq.setUnsignedTxData(this, result.at("result"));
            cnReq.setCompleted(true);
            if (cnReq.signTransaction){
                signTransaction(cnReq);
            }

        } catch (TimeoutException | AddressMalformedException e) {
            String st = "signature error";
            if (blockchainConnection != null) {
                blockchainConnection.remoteLog_error(st, e);
            }
            throw new WalletAccount.WalletAccountException(e);
        } catch (WalletAccount.WalletAccountException e) {
            throw e;
        } catch (Exception ex){
            String st = "signature error";
            if (blockchainConnection != null) {
                blockchainConnection.remoteLog_error(st, ex);
            }
            throw new WalletAccount.WalletAccountException(ex);
        }
    }


    @Override
    public void signTransaction(SendRequest request) throws WalletAccount.WalletAccountException {
        Preconditions.checkState(request instanceof CnSendRequest, "incompatible request family");
        CnFamilyKey tempKeys = null;

        try {
            // Prepare key
            if (keys.isEncrypted()) {
                com.google.common.base.Preconditions.checkArgument(request.aesKey != null, "Wallet is encrypted but no decryption key provided");
                tempKeys = keys.toDecrypted(request.aesKey);
            } else {
                tempKeys = keys;
            }

            // The signing format depends on the fork version at the last seen height; a value
            // below 1 stops signing.
            int fork_version = Fork.get_fork_version(getCoinType(), (int) getLastBlockSeenHeight());
            Preconditions.checkState(fork_version >= 1, "unable to get fork version");

            // The signer may return several signed transactions for one request; each comes with
            // its tx key and any additional tx keys.
            List<TxSigner.SignedTxWithTxKeys> signedTxWithTxKeys = TxSigner.signTransactions(
                    getCoinType(),
                    address.toString(),
                    tempKeys.getSecretViewKey().getPrivateSecretKey().toHex(),
                    tempKeys.getSecretSpendKey().getPrivateSecretKey().toHex(),
                    ((CnSendRequest) request).getUnsignedTxData(),
                    fork_version
            );

            ArrayList<CnTransaction> txs = new ArrayList<>();
            for(TxSigner.SignedTxWithTxKeys signedTx : signedTxWithTxKeys){
                // Scanning the signed transaction with the decrypted keys recovers its outputs,
                // from which key images are taken and attached so broadcastTxSync can cache them.
                TxInfo txInfo = WalletTransactions.processTx(signedTx.tx, null, tempKeys);
                CnTransaction tx = new CnTransaction(this, getCoinType());
                tx.setTransaction(signedTx.tx, signedTx.txKey, signedTx.additionalTxKeys);
                tx.setKeyImagesWithIdxs(WalletTransactions.getTxKeyImages(txInfo.outputs));
                txs.add(tx);
            }

            request.setTransactions(txs);
            tempKeys = null;

        } catch (Error.VarIntException | IOException | Error.SerializationError | AddressMalformedException e) {
            String st = "error signing transaction: ";
            if (blockchainConnection != null) {
                blockchainConnection.remoteLog_error(st, e);
            }
            throw new WalletAccount.WalletAccountException(st + e.getMessage());
        } finally {
            tempKeys = null;
        }
    }

    @Override
    public void signMessage(SignedMessage unsignedMessage, @Nullable KeyParameter aesKey) {

    }

    @Override
    public void verifyMessage(SignedMessage signedMessage) {

    }

    @Override
    public String getPublicKeySerialized() {
        // Serializes the hex hash of the private view key bytes rather than a public key.
        return Utils.toHex(Crypto.cn_fast_hash(new byte[][]{keys.getSecretViewKey().getPrivateSecretKey().get()}));
    }

    /**
     * Rejects any request that is not a CnSendRequest, naming both classes in the message.
     */
    private CnSendRequest checkSendRequest(SendRequest request) throws WalletAccount.WalletAccountException {
        if (request instanceof CnSendRequest) {
            return (CnSendRequest) request;
        } else {
            throw new WalletAccount.WalletAccountException("Incompatible request " + request.getClass().getName() + ", expected " + CnSendRequest.class.getName());
        }
    }

    @Override
    protected Class<CnTransaction> getTransactionClass() {
        return CnTransaction.class;
    }

    @Override
    public void onBlockUpdate(BlockHeader header) {

    }

    @Override
    public void onAddressStatusUpdate(AddressStatus<CnAddress> status) {

    }

    @Override
    public void onTransactionHistory(AddressStatus<CnAddress> status, List<HistoryTx> historyTxes) {
        Set<Hash> freshTxHashes = new HashSet<>();

        for (HistoryTx histTx : historyTxes) {
            Hash txHash = new Hash(histTx.getTxHash().toString());

            freshTxHashes.add(txHash);
            // Hashes are still recorded while offline, so the retain step below does not drop
            // transactions just because they were not fetched.
            if (!isConnected()) {
                continue;
            }

            Integer height = txs.getTxHeight(txHash);
            if (height == null){
                blockchainConnection.getCnTransaction(txHash, this);
                continue;  // Send GET_TX in that case
            }

            if (height != histTx.getHeight()) {
                // Known tx left the pool and got confirmed: fetch it again
                if (histTx.getHeight() != 0 && height == 0) {
                    blockchainConnection.getCnTransaction(txHash, this);
                    continue;  // Send GET_TX in that case
                } else {
                    log.warn(String.format("histTx switched to unconfirmed, ignoring: from %d to %d - %s", height, histTx.getHeight(), histTx.getTxHash().toString()));
                }
            }
        }

        // Drop the txs that the history no longer reports
        Set<Hash> removed = txs.retainTxs(freshTxHashes);
        for(Hash r : removed){
            getDbTransactions().remove(ObjectFilters.eq("_hash", r.toHex()));
        }
    }

    public TxSecretKeys getTxSecretKeys(CnTransaction tx){
        // Server-supplied keys win unless they are null or empty; for example, a server entry with
        // zero keys falls back to the locally cached keys from broadcastTxSync.
        Hash txHash = tx.getCnHash();
        TxSecretKeys txKeysServer = tx.getTxKeys();
        TxSecretKeys txKeysCached = readCnTxSecretKeys(txHash);
        TxSecretKeys txKeysToWallet = txKeysServer;

        // prefer server keys, otherwise take cache
        if (txKeysToWallet == null || txKeysServer.txKeys.size() == 0){
            txKeysToWallet = txKeysCached;
        }
        return txKeysToWallet;
    }

    public List<KeyImageWithIdx> getTxKeyImagesWithIdx(CnTransaction tx){
        // The server list is cleaned first, and the cache is used only if nothing is left; the
        // cached list goes through the same cleaning.
        Hash txHash = tx.getCnHash();
        List<KeyImageWithIdx> kiwisServer = tx.getKeyImagesWithIdxs();
        List<KeyImageWithIdx> kiwisCached = readCnTxKeyImagesWithIdx(txHash);
        List<KeyImageWithIdx> kiwisToWallet = WalletTransactions.cleanKeyImageWithIdxs(kiwisServer);

        // prefer server keys, otherwise take cache
        if (kiwisToWallet == null || kiwisToWallet.size() == 0){
            kiwisToWallet = WalletTransactions.cleanKeyImageWithIdxs(kiwisCached);
        }
        return kiwisToWallet;
    }

    @Override
    public void onTransactionUpdate(CnTransaction tx, JSONObject extra){
        try {
            Hash txHash = tx.getCnHash();
            int height = (int) tx.getAppearedAtChainHeight();
            TxSecretKeys txKeysToWallet = getTxSecretKeys(tx);
            List<KeyImageWithIdx> kiwisToWallet = getTxKeyImagesWithIdx(tx);

            txs.addTx(txHash, tx.getTransaction(), txKeysToWallet, kiwisToWallet, keys);
            txs.confirmTx(txHash, height, tx.getIdx());
            String e = txs.serializeEncrypted(txHash);
            tx.setEncryptedInfo(e);
            if (txs.getPaymentId(txHash) != null){
                tx.setPaymentId(Utils.toHex(txs.getPaymentId(txHash)));
            }

            // Force cached values update
            if (height > 0) {
                List<KeyImageWithIdx> kiwisServer = tx.getKeyImagesWithIdxs();
                TxSecretKeys txKeysServer = tx.getTxKeys();

                List<KeyImageWithIdx> kiwisToServer = WalletTransactions.cleanKeyImageWithIdxs(txs.getNewTxKeyImages(txHash, kiwisServer));
                boolean updateServerTxKeys = txs.checkUpdateTxKeys(txHash, txKeysServer);
                if (txKeysServer == null){
                    updateServerTxKeys = true;
                }

                if (((kiwisToServer != null && kiwisToServer.size() > 0) || updateServerTxKeys) && isConnected()){
                    blockchainConnection.setCnTxInfo(txHash, kiwisToServer, txs.getTxKeys(txHash));
                }
            }

            // Saving happens after the encrypted info and payment id are set, so the stored copy
            // includes them.
            tx.save();

            // Something new appeared?
            if (txs.hasUnknownKeyImages(txHash) && !isEncrypted()){
                queueOnNewBalance();
            }

            tx.setDepthInBlocks(height);
            queueOnTransactionConfidenceChanged(tx);
            queueOnWalletChanged();

        } catch (ECKey.MissingPrivateKeyException e) {
            String st = "encrypted or missing keys";
            log.error(st, e);
            if (blockchainConnection != null) {
                blockchainConnection.remoteLog_error(st, e);
            }
        } catch (Throwable th) {
            if (blockchainConnection != null) {
                blockchainConnection.remoteLog_error("throwable", th);
            }
            throw th;
        }
    }

    @Override
    public void onTransactionBroadcast(CnTransaction transaction) {
        onTransactionUpdate(transaction, null);
    }

    public Value getTxValue(Hash txHash){
        return mCoinType.value(txs.getValue(txHash));
    }

    public byte[] getTxPaymentId(Hash txHash){
        return txs.getPaymentId(txHash);
    }

    public Value getFee(Hash txHash){
        return mCoinType.value(txs.getFee(txHash));
    }

    public void notifyStatus(String newStatus){
        // A changed status asks the server for history under the new status, which leads to
        // onTransactionHistory; an unchanged status while loading ends loading and raises a
        // connectivity event, marking the first sync after connecting.
        String currStatus = txs.getStatus();
        if (isConnected() && !currStatus.equalsIgnoreCase(newStatus)) {
            blockchainConnection.getCnHistory(new AddressStatus<>(address, newStatus), this);
        } else if (isConnected() && mIsLoading) {
            mIsLoading = false;
            queueOnConnectivity();
        }
    }

    public void notifyNewTx(String newStatus, Hash txHash, int height, int txIdx, long timestamp){
        // Acts only on a changed status: a known transaction gets its index, height and timestamp
        // updated and is rescanned, and an unknown one is requested if connected.
        String currStatus = txs.getStatus();

        if (!currStatus.equalsIgnoreCase(newStatus)){
            CnTransaction tx = getTransaction(txHash.toHex());
            if (tx != null){
                tx.setIdx(txIdx);
                tx.setAppearedAtChainHeight(height);
                tx.setTimestamp(timestamp);
                onTransactionUpdate(tx, new JSONObject());
            }
            else if (isConnected()){
                blockchainConnection.getCnTransaction(txHash, this);
            }
        }
    }

    public void notifyDroppedPoolTx(String newStatus, Hash txHash){
        // On a changed status the pool transaction is removed from the store and the database,
        // then notifyStatus requests fresh history.
        String currStatus = txs.getStatus();
        if (!currStatus.equalsIgnoreCase(newStatus)){
            txs.removeTx(txHash);
            getDbTransactions().remove(ObjectFilters.eq("_hash", txHash.toHex()));
            notifyStatus(newStatus);
        }
    }

    public void notifyReorg(String newStatus, int height){
        // The store decides which transactions a reorg at this height removes; they are deleted
        // from the database by hash before history is requested again.
        String currStatus = txs.getStatus();
        if (!currStatus.equalsIgnoreCase(newStatus)){
            Set<Hash> removed = txs.reorg(height);
            for(Hash r : removed){
                getDbTransactions().remove(ObjectFilters.eq("_hash", r.toHex()));
            }
            notifyStatus(newStatus);
        }
    }

    @Override
    public List<Protos.KeyChain> serializeKeychainToProtobuf() {
        lock.lock();
        try {
            return ImmutableList.of(this.keys.toProtobuf());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setWallet(@Nullable Wallet wallet) {
        super.setWallet(wallet);
        if (wallet != null) {
            for (CnTransaction tx : getDbTransactions().find()) {
                Transaction ttx = tx.getTransaction();
                String encInfo = tx.getEncryptedInfo();
                Hash txHash = tx.getCnHash();

                if (encInfo != null) {
                    txs.restoreTx(txHash, ttx, (int) tx.getAppearedAtChainHeight(), tx.getIdx(), encInfo);
                } else {
                    // scan
                    int height = (int) tx.getAppearedAtChainHeight();
                    TxSecretKeys txKeysToWallet = getTxSecretKeys(tx);
                    List<KeyImageWithIdx> kiwisToWallet = getTxKeyImagesWithIdx(tx);

                    txs.addTx(txHash, tx.getTransaction(), txKeysToWallet, kiwisToWallet, keys);
                    txs.confirmTx(txHash, height, tx.getIdx());
                }
            }
        }
    }

    @Override
    public void resetRootKeys(Map<KeyScheme, DeterministicKey> rootKeys) throws UnsupportedOperationException, ResetKeyException {
        lock.lock();
        try {
            if (rootKeys.size() != 1) throw new ResetKeyException("Unexpected root keys");
            if (!rootKeys.containsKey(DERIVATION_SCHEME)) throw new ResetKeyException("Unexpected derivation");
            this.keys.resetRootKey(rootKeys.get(DERIVATION_SCHEME));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void unlockAndSyncTransactions(KeyCrypter crypter, KeyParameter aesKey) throws Exception {
        lock.lock();
        try {
            List<Hash> ukiHashes = txs.getTxsWithUnknownKeyImages();
            if (ukiHashes.size() > 0){
                decrypt(aesKey);
                try {
                    for(Hash h : ukiHashes) {
                        CnTransaction ctx = getTransaction(h.toHex());
                        if (ctx != null) {
                            onTransactionUpdate(ctx, null);
                        } else {
                            if (blockchainConnection != null) {
                                // A hash whose transaction is not found is only reported remotely,
                                // with the bare hex as the message.
                                blockchainConnection.remoteLog_error(String.format(h.toHex()));
                            }
                        }
                    }
                } finally {
                    encrypt(crypter, aesKey);
                }
            }
        } catch (Throwable th){
            if (blockchainConnection != null) {
                blockchainConnection.remoteLog_error("problem unlocking txs", th);
            }
            throw th;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean hasLockedTransactions() {
        return txs.getTxsWithUnknownKeyImages().size() > 0;
    }

    public boolean isTransactionProcessed(CnTransaction cnTransaction) {
        // A transaction counts as processed once the store knows all its key images.
        return !txs.hasUnknownKeyImages(cnTransaction.getCnHash());
    }

    @Override
    public String getPaymentId(String txId) {
        if (getTransaction(txId) != null) {
            return getTransaction(txId).getPaymentId();
        }
        return null;
    }

    /**
     * Requests each transaction the store knows, with this account as the listener, only while
     * connected.
     */
    public void updateTxDataOnServer(List<Hash> txHashes) {
        for (Hash txHash : txHashes) {
            if (txs.hasTx(txHash) && isConnected()) {

                blockchainConnection.getCnTransaction(txHash, this);

            }
        }
    }
}
