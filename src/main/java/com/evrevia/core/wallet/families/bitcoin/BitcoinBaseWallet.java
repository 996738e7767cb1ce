package com.evrevia.core.wallet.families.bitcoin;

import com.evrevia.app.AppResult;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.exceptions.TransactionBroadcastException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.network.AddressStatus;
import com.evrevia.core.network.BlockHeader;
import com.evrevia.core.network.HistoryTx;
import com.evrevia.core.network.UnspentTx;
import com.evrevia.core.network.interfaces.BlockchainConnection;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.wallet.AbstractWallet;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.SignedMessage;

import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.ForkCompat;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutput;
import org.bitcoinj.script.Script;
import org.bitcoinj.wallet.KeyBag;
import org.bitcoinj.wallet.RedeemData;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Bitcoin-family account without its keys: the Electrum sync, the balance, sending and broadcasting. Subclasses
 * give the keys and addresses (BitcoinWallet: HD chains; BitcoinECKeyWallet: one imported key) and the KeyBag.
 *
 * <p>Sync: on connection the account subscribes to the tip and to its addresses. An address status that differs
 * from the committed one is applied: its history and unspent outputs are fetched, and the transactions the account
 * lacks; once all of them are in the account database the status is committed, its unspent outputs replace the
 * address's and the balance is recomputed. The account is loading until the tip and every first status are in.
 * Transactions keep their height and the time of their block (from blockchain.block.header).
 */
public abstract class BitcoinBaseWallet extends AbstractWallet<BitTransaction, BitAddress>
        implements BitTransactionEventListener, KeyBag {
    private static final Logger log = LoggerFactory.getLogger(BitcoinBaseWallet.class);

    /** A status being applied and which of its lists arrived. */
    private static class PendingStatus {
        final AddressStatus<BitAddress> status;
        boolean historyReceived;
        boolean unspentReceived;

        PendingStatus(AddressStatus<BitAddress> status) {
            this.status = status;
        }
    }

    /**
     * Read without the lock by isConnected, disconnect, estimateFee and broadcastTxSync; each
     * copies it to a local once, so a concurrent onDisconnect cannot null it between the check and
     * the use.
     */
    @Nullable protected volatile BitBlockchainConnection mConnection;
    /** The committed status of each address (null: no history) and the outputs it can spend. */
    private final Map<BitAddress, String> mStatuses = new HashMap<>();
    /**
     * Each list is only ever replaced whole (commit, onTransactionBroadcast), never changed in
     * place.
     */
    private final Map<BitAddress, Collection<UnspentTx>> mUnspent = new HashMap<>();
    /**
     * At most one status per address is applied at a time; a newer one replaces it.
     */
    private final Map<BitAddress, PendingStatus> mPending = new HashMap<>();
    /** On the current connection: the subscribed addresses, those without a first status, the asked transactions. */
    private final Set<BitAddress> mSubscribed = new HashSet<>();
    private final Set<BitAddress> mAwaitingStatus = new HashSet<>();
    private final Set<Sha256Hash> mFetching = new HashSet<>();
    private final Set<Integer> mFetchingBlocks = new HashSet<>();
    private final Map<Integer, Long> mBlockTimes = new HashMap<>();
    private boolean mHasTip;

    protected BitcoinBaseWallet(CoinType coinType, String id) {
        super(coinType, id);
    }

    /** The addresses subscribed on connection: active ones plus look-ahead. */
    protected abstract List<BitAddress> getAddressesToWatch();

    @Override
    protected Class<BitTransaction> getTransactionClass() {
        return BitTransaction.class;
    }

    // balance

    /**
     * Spendable outputs: without immature coinbase outputs; includeUnsafe adds unconfirmed outputs of transactions
     * the account did not send.
     */
    public List<UnspentOutput> getUnspentOutputs(boolean includeUnsafe) {
        lock.lock();
        try {
            List<UnspentOutput> outputs = new ArrayList<>();
            for (Collection<UnspentTx> unspentTxs : mUnspent.values()) {
                for (UnspentTx unspent : unspentTxs) {
                    BitTransaction tx = getTransaction(unspent.getTxHash().toString());
                    // Outputs are skipped when their transaction is not in the database yet.
                    // Without includeUnsafe, unconfirmed outputs (height 0 or below) of
                    // transactions the account did not send are skipped too. Coinbase outputs need
                    // a depth of at least getSpendableCoinbaseDepth(): with the tip at 200 and a
                    // depth of 100, an output at height 101 has depth 200 - 101 + 1 = 100 and
                    // counts, while one at 102 has 99 and does not.
                    if (tx == null || (!includeUnsafe && unspent.getHeight() <= 0 && !tx.isSend())
                            || (tx.isGenerated() && (unspent.getHeight() <= 0 || getLastBlockSeenHeight()
                            - unspent.getHeight() + 1 < mCoinType.getSpendableCoinbaseDepth()))) {
                        continue;
                    }
                    // Heights of 0 or below all mean unconfirmed and are passed on as 0.
                    outputs.add(new UnspentOutput(tx.getOutput(unspent.getTxPos()), Math.max(unspent.getHeight(), 0),
                            tx.isGenerated()));
                }
            }
            return outputs;
        } finally {
            lock.unlock();
        }
    }

    /** The value of getUnspentOutputs(includeUnsafe). */
    public Value getBalance(boolean includeUnsafe) {
        long units = 0;
        for (UnspentOutput output : getUnspentOutputs(includeUnsafe)) {
            units += output.getValueLong();
        }
        return mCoinType.value(units);
    }

    /** Saves the balance of every unspent output (the account's balance) and tells the listeners if it changed. */
    private void updateBalance() {
        // The saved balance counts unconfirmed foreign outputs as well, but never immature
        // coinbase outputs.
        Value balance = getBalance(true);
        if (!balance.equals(getBalance())) {
            saveBalance(balance);
            queueOnNewBalance();
        }
    }

    // connection

    @Override
    public boolean isConnected() {
        BitBlockchainConnection connection = mConnection;
        return connection != null && connection.isActivelyConnected();
    }

    @Override
    public void disconnect() {
        BitBlockchainConnection connection = mConnection;
        if (connection != null) {
            connection.removeEventListener(this);
            connection.stopAsync();
            // Called here directly because this account no longer listens to the connection.
            onDisconnect();
        }
    }

    @Override
    public void onConnection(BlockchainConnection connection) {
        lock.lock();
        try {
            mIsLoading = true; // before the connection: isConnected() then isLoading() never sees it loaded
            mConnection = (BitBlockchainConnection) connection;
            // Per-connection state is dropped because the new connection answers only its own
            // requests and every address gets a first status again. mStatuses and mUnspent stay,
            // so a status equal to the committed one costs no fetch.
            mHasTip = false;
            mSubscribed.clear();
            mAwaitingStatus.clear();
            mPending.clear();
            mFetching.clear();
            mFetchingBlocks.clear();
            mConnection.subscribeToBlockchain(this);
            subscribeToNewAddresses();
        } finally {
            lock.unlock();
        }
        // Listeners are told outside the lock.
        queueOnConnectivity();
    }

    @Override
    public void onDisconnect() {
        lock.lock();
        try {
            mConnection = null;
            mIsLoading = false;
        } finally {
            lock.unlock();
        }
        queueOnConnectivity();
    }

    /** Subscribes the addresses to watch that are not subscribed yet on the connection. */
    protected void subscribeToNewAddresses() {
        lock.lock();
        try {
            BitBlockchainConnection connection = mConnection;
            if (connection == null) {
                return;
            }
            List<BitAddress> fresh = new ArrayList<>();
            for (BitAddress address : getAddressesToWatch()) {
                // add() is false for an address already subscribed on this connection, so repeats
                // in the list are sent once.
                if (mSubscribed.add(address)) {
                    fresh.add(address);
                }
            }
            if (!fresh.isEmpty()) {
                // Marked as awaiting before subscribing, so loading cannot end between the
                // subscription and the first status.
                mAwaitingStatus.addAll(fresh);
                connection.subscribeToAddresses(fresh, this);
            }
        } finally {
            lock.unlock();
        }
    }

    /** Loading ends when the tip, every first status and every asked transaction are in. */
    private void checkLoaded() {
        // Block times asked for (mFetchingBlocks) do not hold loading; such transactions keep
        // timestamp 0 until the header arrives.
        if (mIsLoading && mHasTip && mAwaitingStatus.isEmpty() && mPending.isEmpty() && mFetching.isEmpty()) {
            mIsLoading = false;
            queueOnConnectivity();
        }
    }

    // sync

    @Override
    public void onNewBlock(BlockHeader header) {
        super.onNewBlock(header);
        lock.lock();
        try {
            mBlockTimes.put(header.getBlockHeight(), header.getTimestamp());
            mHasTip = true;
            checkLoaded();
        } finally {
            lock.unlock();
        }
    }

    /** A block header asked for its time: the transactions of that block get it. */
    @Override
    public void onBlockUpdate(BlockHeader header) {
        lock.lock();
        try {
            mBlockTimes.put(header.getBlockHeight(), header.getTimestamp());
            mFetchingBlocks.remove(header.getBlockHeight());
            boolean changed = false;
            for (BitTransaction tx : getDbTransactions().find()) {
                // A timestamp of 0 means the block time was unknown; only those transactions are
                // filled.
                if (tx.getAppearedAtChainHeight() == header.getBlockHeight() && tx.getTimestamp() == 0) {
                    tx.setTimestamp(header.getTimestamp());
                    tx.save();
                    changed = true;
                }
            }
            if (changed) {
                queueOnWalletChanged();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onAddressStatusUpdate(AddressStatus<BitAddress> status) {
        lock.lock();
        try {
            BitAddress address = status.getAddress();
            // Removed even when the status is unchanged, so a known status still ends the wait.
            mAwaitingStatus.remove(address);
            // containsKey tells a committed null status (no history) from an address never
            // committed, so the first null status of a fresh address is still committed, with no
            // unspent outputs.
            if (mStatuses.containsKey(address) && Objects.equals(mStatuses.get(address), status.getStatus())) {
                // The server is back at the committed status: a pending different one is dropped,
                // and pendingOf ignores its late replies.
                mPending.remove(address);
                checkLoaded();
                return;
            }
            if (status.getStatus() != null) {
                markAddressAsUsed(address);
            }
            PendingStatus pending = new PendingStatus(status);
            // Replaces any earlier pending status of the address; replies for that one no longer
            // match in pendingOf.
            mPending.put(address, pending);
            BitBlockchainConnection connection = mConnection;
            if (status.getStatus() != null && connection != null) {
                connection.getHistoryTx(status, this);
                connection.getUnspentTx(status, this);
            }
            tryCommit(pending);
        } finally {
            lock.unlock();
        }
    }

    @Nullable
    private PendingStatus pendingOf(AddressStatus<BitAddress> status) {
        PendingStatus pending = mPending.get(status.getAddress());
        // Replies are matched by the whole status, not only the address, so a reply for a replaced
        // status is ignored.
        return pending != null && pending.status.equals(status) ? pending : null;
    }

    @Override
    public void onTransactionHistory(AddressStatus<BitAddress> status, List<HistoryTx> historyTxes) {
        lock.lock();
        try {
            PendingStatus pending = pendingOf(status);
            if (pending == null) {
                return; // a status replaced meanwhile
            }
            // Queued before fetching so heightInPendingHistory can give a fetched transaction its
            // height.
            pending.status.queueHistoryTransactions(historyTxes);
            pending.historyReceived = true;
            for (HistoryTx historyTx : historyTxes) {
                onHistoryTx(historyTx);
                BitTransaction tx = getTransaction(historyTx.getTxHash().toString());
                int height = Math.max(historyTx.getHeight(), 0);
                if (tx == null) {
                    fetchTransaction(historyTx.getTxHash());
                } else if (tx.getAppearedAtChainHeight() != height) {
                    tx.setAppearedAtChainHeight(height);
                    setTimestamp(tx);
                    tx.save();
                    queueOnTransactionConfidenceChanged(tx);
                }
            }
            tryCommit(pending);
        } finally {
            lock.unlock();
        }
    }

    /** A history entry of a status being applied (OmniFamilyWallet keeps the Omni data some carry). */
    protected void onHistoryTx(HistoryTx historyTx) {
        // a Bitcoin account needs the transaction only
    }

    @Override
    public void onUnspentTransactionUpdate(AddressStatus<BitAddress> status, List<UnspentTx> unspentTxes) {
        lock.lock();
        try {
            PendingStatus pending = pendingOf(status);
            if (pending == null) {
                return;
            }
            pending.status.queueUnspentTransactions(unspentTxes);
            pending.unspentReceived = true;
            for (UnspentTx unspent : unspentTxes) {
                if (!transactionExists(unspent.getTxHash().toString())) {
                    fetchTransaction(unspent.getTxHash());
                }
            }
            tryCommit(pending);
        } finally {
            lock.unlock();
        }
    }

    private void fetchTransaction(Sha256Hash txHash) {
        BitBlockchainConnection connection = mConnection;
        // No request without a connection; the status then stays pending until the next connection
        // clears it. add() is false for a transaction already asked on this connection.
        if (connection != null && mFetching.add(txHash)) {
            connection.getTransaction(txHash, this);
        }
    }

    /** A transaction the account asked for. */
    @Override
    public void onTransactionUpdate(BitTransaction tx, @Nullable JSONObject extra) {
        lock.lock();
        try {
            mFetching.remove(tx.getHash());
            tx.setWalletAccount(this);
            // Gets the height of the first pending history that lists it, else 0 (unconfirmed)
            // until a later history corrects it.
            tx.setAppearedAtChainHeight(heightInPendingHistory(tx.getHash()));
            setTimestamp(tx);
            tx.save();
            // Iterates over a copy because commit removes entries from mPending.
            for (PendingStatus pending : new ArrayList<>(mPending.values())) {
                tryCommit(pending);
            }
            checkLoaded();
        } finally {
            lock.unlock();
        }
    }

    private long heightInPendingHistory(Sha256Hash txHash) {
        for (PendingStatus pending : mPending.values()) {
            for (HistoryTx historyTx : pending.status.getHistoryTxs()) {
                if (historyTx.getTxHash().equals(txHash)) {
                    return Math.max(historyTx.getHeight(), 0);
                }
            }
        }
        return 0;
    }

    /** The block's time for a confirmed transaction (asked for when unknown), now for an unconfirmed one. */
    private void setTimestamp(BitTransaction tx) {
        int height = (int) tx.getAppearedAtChainHeight();
        if (height <= 0) {
            // An unconfirmed transaction keeps the time it was first seen.
            if (tx.getTimestamp() == 0) {
                tx.setTimestamp(System.currentTimeMillis() / 1000);
            }
            return;
        }
        Long time = mBlockTimes.get(height);
        // 0 until the header arrives; onBlockUpdate then fills it in.
        tx.setTimestamp(time != null ? time : 0);
        BitBlockchainConnection connection = mConnection;
        // add() is false when the header was already asked on this connection.
        if (time == null && connection != null && mFetchingBlocks.add(height)) {
            connection.getBlock(height, this);
        }
    }

    private void tryCommit(PendingStatus pending) {
        AddressStatus<BitAddress> status = pending.status;
        // A list counts as applied only once it arrived and every transaction in it is in the
        // database; an empty list is applied as soon as it arrives.
        if (pending.historyReceived && allInDatabase(status.getHistoryTxs())) {
            status.setHistoryTxStateApplied(true);
        }
        if (pending.unspentReceived && allInDatabase(status.getUnspentTxs())) {
            status.setUnspentTxStateApplied(true);
        }
        if (status.canCommitStatus()) {
            commit(status);
        }
    }

    private boolean allInDatabase(Collection<? extends HistoryTx> txs) {
        for (HistoryTx tx : txs) {
            if (!transactionExists(tx.getTxHash().toString())) {
                return false;
            }
        }
        return true;
    }

    private void commit(AddressStatus<BitAddress> status) {
        BitAddress address = status.getAddress();
        mPending.remove(address);
        mStatuses.put(address, status.getStatus());
        // The address's unspent outputs are replaced whole by the server's list, which also drops
        // the outputs onTransactionBroadcast added.
        mUnspent.put(address, status.getUnspentTxs());
        log.debug("{}: committed status {}", getName(), status);
        // Only after mUnspent is replaced, so the balance reflects the new status.
        updateBalance();
        queueOnWalletChanged();
        onStatusCommitted(status);
        checkLoaded();
    }

    /** After a status is committed (OmniFamilyWallet updates the property balances). */
    protected void onStatusCommitted(AddressStatus<BitAddress> status) {
        // the balance is up to date already
    }

    /** The addresses with history at their committed status. */
    protected List<BitAddress> getAddressesWithHistory() {
        lock.lock();
        try {
            List<BitAddress> addresses = new ArrayList<>();
            for (Map.Entry<BitAddress, String> entry : mStatuses.entrySet()) {
                // A null status means the address has no history.
                if (entry.getValue() != null) {
                    addresses.add(entry.getKey());
                }
            }
            return addresses;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void resetAccount() {
        lock.lock();
        try {
            // With no committed status, the next status of every address is applied again. super
            // is called outside the lock.
            mStatuses.clear();
            mUnspent.clear();
            mPending.clear();
        } finally {
            lock.unlock();
        }
        super.resetAccount();
    }

    // sending

    @Override
    public void estimateFee(FeePriority feePriority, FeeEstimationListener listener) {
        BitBlockchainConnection connection = mConnection;
        if (connection != null) {
            connection.estimateFee(feePriority, listener);
        } else {
            super.estimateFee(feePriority, listener);
        }
    }

    /** With a message, the request is built again to carry it. */
    @Override
    public SendRequest generateSendRequest(CoinType sourceType, BitAddress destination, Value amount,
                                           boolean emptyWallet, byte[] contractData, TxMessage message)
            throws WalletAccountException {
        SendRequest request = super.generateSendRequest(sourceType, destination, amount, emptyWallet, contractData,
                message);
        if (message != null) {
            request.txMessage = message;
            // Rebuilt with a fresh ChainContext so the request carries the message.
            request.reset(ChainContext.from(this));
        }
        return request;
    }

    @Override
    public BitSendRequest getSendToRequest(BitAddress destination, Value amount, @Nullable byte[] contractData)
            throws WalletAccountException {
        return BitSendRequest.to(this, destination, amount, ChainContext.from(this));
    }

    @Override
    public BitSendRequest getEmptyWalletRequest(BitAddress destination, @Nullable byte[] contractData)
            throws WalletAccountException {
        return BitSendRequest.emptyWallet(this, destination, ChainContext.from(this));
    }

    /**
     * Completes the request with the spendable outputs (unconfirmed foreign ones only with useUnsafeOutputs); the
     * request leaves out the outputs marked do-not-spend and sends change to the change address. Signs when the
     * request asks to.
     */
    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        try {
            // Unconfirmed outputs of the account's own sent transactions are always offered;
            // useUnsafeOutputs adds foreign ones.
            checkSendRequest(request).complete(getUnspentOutputs(request.useUnsafeOutputs));
        } catch (InsufficientMoneyException e) {
            throw new WalletAccountException(e);
        }
        if (request.signTransaction) {
            signTransaction(request);
        }
    }

    /** Signs with the account's keys (decrypted with the request's aesKey when encrypted). */
    @Override
    public void signTransaction(SendRequest request) throws WalletAccountException {
        BitSendRequest bitRequest = checkSendRequest(request);
        // Signing needs the inputs chosen by completeTransaction.
        Preconditions.checkArgument(bitRequest.isCompleted(), "Send request is not completed");
        try {
            bitRequest.sign(this);
        } catch (IllegalStateException e) {
            throw new WalletAccountException(e.getMessage(), e); // a key of the inputs is missing
        }
    }

    private BitSendRequest checkSendRequest(SendRequest request) throws WalletAccountException {
        if (!(request instanceof BitSendRequest)) {
            throw new WalletAccountException("Incompatible request " + request.getClass().getName()
                    + ", expected " + BitSendRequest.class.getName());
        }
        return (BitSendRequest) request;
    }

    @Override
    public AppResult<BitTransaction> broadcastTxSync(BitTransaction tx) {
        BitBlockchainConnection connection = mConnection;
        if (connection == null || !connection.isActivelyConnected()) {
            return new AppResult<>(new TransactionBroadcastException("No connection available"));
        }
        AppResult<BitTransaction> result = connection.broadcastTxSync(tx);
        if (result.isSuccess()) {
            // The transaction is recorded only when the server accepted it.
            onTransactionBroadcast(tx);
        }
        return result;
    }

    /**
     * A sent transaction: kept as unconfirmed; the outputs it spends are spent and its outputs to the account (the
     * change) can be spent at once, before the server reports them.
     */
    @Override
    public void onTransactionBroadcast(BitTransaction tx) {
        lock.lock();
        try {
            tx.setWalletAccount(this);
            // Height 0 marks it unconfirmed. It is saved before mUnspent changes, since
            // getUnspentOutputs skips outputs whose transaction is not in the database.
            tx.setAppearedAtChainHeight(0);
            setTimestamp(tx);
            tx.save();
            for (Map.Entry<BitAddress, Collection<UnspentTx>> entry : mUnspent.entrySet()) {
                // Each address gets a new list without the outputs this transaction's inputs
                // spend, matched by hash and index.
                List<UnspentTx> left = new ArrayList<>(entry.getValue());
                for (TransactionInput input : tx.getInputs()) {
                    left.removeIf(unspent -> unspent.getTxHash().equals(input.getOutpoint().getHash())
                            && unspent.getTxPos() == input.getOutpoint().getIndex());
                }
                entry.setValue(left);
            }
            for (TransactionOutput output : tx.getOutputs()) {
                BitAddress address = BitTransaction.addressOf(mCoinType, output.getScriptPubKey());
                // Outputs to other addresses are not the account's to spend.
                if (address == null || !isAddressMine(address)) {
                    continue;
                }
                List<UnspentTx> unspent = new ArrayList<>(mUnspent.getOrDefault(address, new ArrayList<>()));
                // Not added again when the server already reported it, for example after a second
                // broadcast.
                if (unspent.stream().noneMatch(known -> known.getTxHash().equals(tx.getHash())
                        && known.getTxPos() == output.getIndex())) {
                    // Height 0: as an output of a sent transaction it still counts without
                    // includeUnsafe.
                    unspent.add(new UnspentTx(output.getOutPointFor(), output.getValue().value, 0));
                    mUnspent.put(address, unspent);
                }
            }
            updateBalance();
            queueOnWalletChanged();
        } finally {
            lock.unlock();
        }
    }

    // messages

    /** The key of one of the account's addresses, or null. */
    @Nullable
    private ECKey keyOf(BitAddress address) {
        // A P2SH address signs with the first key of its redeem data.
        if (address.getScriptType() == Script.ScriptType.P2SH) {
            RedeemData redeemData = findRedeemDataFromScriptHash(address.getValue());
            return redeemData != null ? redeemData.keys.get(0) : null;
        }
        return findKeyFromPubKeyHash(address.getValue(), address.getScriptType());
    }

    private BitAddress ownAddress(String address) {
        try {
            BitAddress bitAddress = BitAddress.from(mCoinType, address);
            // Only an address of this account can sign; others are rejected as an argument error.
            Preconditions.checkArgument(keyOf(bitAddress) != null, "Not an address of this account: " + address);
            return bitAddress;
        } catch (AddressMalformedException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Signs with the key of the message's address (coin's signed-message header, compact base64 signature). */
    @Override
    public void signMessage(SignedMessage unsignedMessage, @Nullable KeyParameter aesKey) {
        ECKey key = keyOf(ownAddress(unsignedMessage.getAddress()));
        unsignedMessage.setSignature(ForkCompat.signMessage(key, mCoinType, unsignedMessage.getMessage(), aesKey));
    }

    /** @throws IllegalArgumentException if the signature was not made by the key of the message's address */
    @Override
    public void verifyMessage(SignedMessage signedMessage) {
        BitAddress address;
        try {
            address = BitAddress.from(mCoinType, signedMessage.getAddress());
            ECKey key = ForkCompat.signedMessageToKey(mCoinType, signedMessage.getMessage(),
                    Preconditions.checkNotNull(signedMessage.getSignature(), "The message is not signed"));
            // The key recovered from the signature must give the same address with the same script
            // type.
            if (!BitAddress.from(mCoinType, key, address.getScriptType()).equals(address)) {
                throw new IllegalArgumentException("The message was not signed by " + address);
            }
        } catch (AddressMalformedException | SignatureException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
