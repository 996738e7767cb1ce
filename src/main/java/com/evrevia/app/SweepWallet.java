/*
 * Moves the whole balance held by one private key into an existing wallet account. startSweeping
 * decodes the key, builds a temporary key-only wallet, connects it through the shared controller,
 * waits for it to connect and finish loading, then builds and signs a transaction paying the full
 * balance to the account's receive address. Each stage is reported to the listener, and the run
 * ends with an error or complete callback, except when interrupted while waiting. The returned
 * AppResult mirrors that outcome, and the calling thread is blocked while it sleeps.
 */
package com.evrevia.app;

import com.evrevia.CoreConfig;
import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.families.BitFamily;
import com.evrevia.core.coins.families.OmniFamily;
import com.evrevia.core.network.ServerClientController;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.SerializedKey;
import com.evrevia.core.wallet.families.bitcoin.BitAddress;
import com.evrevia.core.wallet.families.bitcoin.BitTransaction;
import com.evrevia.core.wallet.families.bitcoin.BitcoinBaseWallet;
import com.evrevia.core.wallet.families.bitcoin.BitcoinECKeyWallet;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

import org.bitcoinj.core.TransactionInput;
import org.bitcoinj.core.TransactionOutPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SweepWallet {

    /**
     * Filters the configured coin list, test coins included, through isSupportedCoinType, keeping
     * its order, into an immutable list.
     */
    public static List<CoinType> getSupportedCoinTypes() {
        ImmutableList.Builder<CoinType> b = ImmutableList.builder();
        for (CoinType type : CoreConfig.SUPPORTED_COINS_WITH_TEST_COINS) {
            if (isSupportedCoinType(type)) {
                b.add(type);
            }
        }
        return b.build();
    }

    /**
     * Only Bitcoin-family coins qualify, leaving out Omni-family coins and sub types.
     */
    public static boolean isSupportedCoinType(CoinType coinType) {
        return coinType instanceof BitFamily &&
                !(coinType instanceof OmniFamily) &&
                !coinType.isSubType();
    }

    private static final Logger log = LoggerFactory.getLogger(SweepWallet.class);

    private OnSweepStatusUpdate mListener;

    private ServerClientController mServerClientController;

    private String mKeyPassword;

    private SerializedKey mPrivateKey;

    private BitcoinBaseWallet mAccount;

    /**
     * keyPassword may be null; it is used only when the key is encrypted.
     */
    public SweepWallet(ServerClientController serverClientController , BitcoinBaseWallet account, SerializedKey privateKey, @Nullable String keyPassword, OnSweepStatusUpdate listener) {
        this.mServerClientController = serverClientController;
        this.mAccount = account;
        this.mPrivateKey = privateKey;
        this.mKeyPassword = keyPassword;
        this.mListener = listener;
    }

    public enum Error {
        NONE,
        BAD_FORMAT,
        BAD_COIN_TYPE,
        BAD_PASSWORD,
        ZERO_COINS,
        NO_CONNECTION,
        GENERIC_ERROR;

        /**
         * default covers GENERIC_ERROR and any case not listed.
         */
        public AppException toAppException(){
            switch (this){
                case NONE: return new AppException("None", "ERR_NONE");
                case BAD_FORMAT: return new AppException("Bad format", "ERR_BAD_FORMAT");
                case BAD_COIN_TYPE: return new AppException("Bad coin type", "ERR_BAD_COIN_TYPE");
                case BAD_PASSWORD: return new AppException("Bad password", "ERR_BAD_PASSWORD");
                case ZERO_COINS: return new AppException("Zero coins", "ERR_ZERO_COINS");
                case NO_CONNECTION: return new AppException("No connection", "ERR_NO_CONNECTION");
                default: return new AppException("Generic error", "ERR_GENERIC_ERROR");
            }
        }
    }

    private void broadcastComplete(AppTransaction appTransaction){
        mListener.complete(appTransaction);
    }

    private void broadcastProgress(TxStatus status){
        mListener.status(status);
    }

    private void broadcastError(Error error){
        mListener.error(error, null);
    }

    private void broadcastError(Error error, AppResult appResult){
        mListener.error(error, appResult);
    }

    public enum TxStatus {
        INITIAL,
        DECODING,
        LOADING,
        SIGNING,
        COMPLETE
    }

    /**
     * Callbacks run on whatever thread calls startSweeping.
     */
    public interface OnSweepStatusUpdate {
        void status(TxStatus status);
        void error(Error error, AppResult result);
        void complete(AppTransaction appTransaction);
    }

    public AppResult<AppTransaction> startSweeping(){

        log.info("Starting sweep wallet task. Decoding private key... ");
        broadcastProgress(TxStatus.DECODING);

        SerializedKey.TypedKey typedKey;
        try {
            // Encrypted keys need the password; a wrong one gives BAD_PASSWORD, key errors give
            // GENERIC_ERROR, and only the catch-all attaches the exception.
            if (mPrivateKey.isEncrypted()) {
                typedKey = mPrivateKey.getKey(mKeyPassword);
            } else {
                typedKey = mPrivateKey.getKey();
            }
        } catch (SerializedKey.BadPassphraseException e) {
            log.info("Could not get key due to bad passphrase");
            broadcastError(Error.BAD_PASSWORD);
            return new AppResult<>(false);
        } catch (SerializedKey.KeyException e) {
            log.info("Error getting serialized private key");
            broadcastError(Error.GENERIC_ERROR);
            return new AppResult<>(false);
        } catch (Exception e){
            log.info("Error " + e.getMessage());
            e.printStackTrace();
            broadcastError(Error.GENERIC_ERROR, new AppResult(e));
            return new AppResult<>(false);
        }

        log.info("Creating temporary wallet");
        broadcastProgress(TxStatus.LOADING);
        // The temporary wallet takes the destination account's coin type, so the key is read as
        // belonging to that coin.
        final BitcoinECKeyWallet sweepWallet = new BitcoinECKeyWallet(mAccount.getCoinType(), typedKey.key);

        mServerClientController.startAsync(sweepWallet);
        // The 30000 ms budget is spent in 100 ms steps, so up to 300 checks before giving up with
        // NO_CONNECTION.
        int MaxWaitMs = 30000;

        log.info("Waiting wallet to connect...");
        while (!sweepWallet.isConnected() && MaxWaitMs>0) {
            try {
                Thread.sleep(100);
                MaxWaitMs -= 100;
                log.info("Waiting wallet to connect..."+MaxWaitMs);
            } catch (InterruptedException e) {
                // An interrupt returns failure without telling the listener.
                log.info("Stopping wallet loading task...");
                return new AppResult<>(false);
            }
        }

        if (!sweepWallet.isConnected()){
            broadcastError(Error.NO_CONNECTION);
            return new AppResult<>(false);
        }

        log.info("Waiting wallet to load...");
        // Loading has no time limit; this loops until isLoading turns false.
        while (sweepWallet.isLoading()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.info("Stopping wallet loading task...");
                return new AppResult<>(false);
            }
        }

        Value balance = sweepWallet.getBalance(true);
        // A zero balance ends the sweep with ZERO_COINS.
        if (balance.isPositive()) {
            log.info("Wallet balance is {}", balance);

            broadcastProgress(TxStatus.SIGNING);
            SendRequest request = null;
            try {

                // Get the destination address
                BitAddress receiveAddress = mAccount.getReceiveAddress();

                // Make the send request
                request = sweepWallet.generateSendRequest(mAccount.getCoinType(), receiveAddress, balance, true, null, null);
                request.useUnsafeOutputs = true;

                // Calculate the fees and sign the tx
                sweepWallet.completeAndSignTx(request);

                // Connect each input to the output it spends
                if (request.getTx() instanceof BitTransaction) {
                    BitTransaction tx = (BitTransaction) request.getTx();
                    for (TransactionInput txi : tx.getInputs()) {
                        TransactionOutPoint outPoint = txi.getOutpoint();
                        // Get the transaction that these coins belong to
                        BitTransaction connectedTx = Preconditions.checkNotNull(sweepWallet.getTransaction(outPoint.getHash().toString()));
                        txi.connect(connectedTx.getOutput((int)outPoint.getIndex()));
                    }
                }

                AppTransaction.Builder builder = new AppTransaction.Builder()
                        .setTransactionCategory(AppTransaction.TransactionCategory.SWEEP)
                        .setAccountFrom(sweepWallet)
                        .setAccountTo(mAccount)
                        .setReceiverAddress(receiveAddress)
                        .setSweepValue(balance)
                        .setSendRequest(request);

                AppTransaction appTransaction = builder.build();
                broadcastComplete(appTransaction);
                return new AppResult<>(appTransaction);
            } catch (Exception e) {
                log.info("Could not create transaction: {}", e.getMessage());
                broadcastError(Error.GENERIC_ERROR, new AppResult(e));
                return new AppResult<>(false);
            }
        } else {
            log.info("Wallet is empty");
            broadcastError(Error.ZERO_COINS);
            return new AppResult<>(false);
        }
    }
}
