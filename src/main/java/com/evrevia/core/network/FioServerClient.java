/*
 * Keeps a FIO wallet account in sync with a FIO node by polling. setupNetworkClient derives the
 * node URL and builds a chain-query provider, a history provider and the SDK objects. It then
 * installs a poller that asks for the account's names, the head block and the balance, in that
 * order. A balance change triggers a full history reload, and results reach mListener through
 * tasks on the account worker. Fee estimation and broadcasting also go through networkProvider, so
 * they depend on setupNetworkClient having run first.
 */
package com.evrevia.core.network;

import com.evrevia.app.AppException;
import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.coins.Value;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.network.interfaces.FeeEstimationListener;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.fio.FioAddress;
import com.evrevia.core.wallet.families.fio.FioSdkSingleton;
import com.evrevia.core.wallet.families.fio.FioSendRequest;
import com.evrevia.core.wallet.families.fio.FioTransaction;
import com.evrevia.core.wallet.families.fio.FioWallet;
import com.evrevia.core.wallet.families.fio.pojos.FioTransactionJson;
import com.evrevia.stratumj.ServerAddress;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import fiofoundation.io.coinomiserializationprovider.AbiFIOSerializationProvider;
import fiofoundation.io.fiosdk.FIOSDK;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetFIOBalanceError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetFIONamesError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetFeeError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.GetInfoError;
import fiofoundation.io.fiosdk.errors.fionetworkprovider.PushTransactionError;
import fiofoundation.io.fiosdk.implementations.FIONetworkProvider;
import fiofoundation.io.fiosdk.implementations.SoftKeySignatureProvider;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFIOBalanceRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFIONamesRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.GetFeeRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.request.PushTransactionRequest;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFIOBalanceResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFIONamesResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetFeeResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.GetInfoResponse;
import fiofoundation.io.fiosdk.models.fionetworkprovider.response.PushTransactionResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FioServerClient extends AbstractPollServerClient<FioWallet, FioTransaction, FioAddress> {

    private static final Logger log = LoggerFactory.getLogger(FioServerClient.class);
    /**
     * These three fields are assigned only in setupNetworkClient and stay null until then, which
     * is why the poll methods check networkProvider before doing anything.
     */
    private String serverUrl;
    private FIONetworkProvider networkProvider;
    private FioTxHistoryProvider transactionHistoryProvider;

    public FioServerClient(String coinId, CoinAddress address, ConnectivityHelper connectivityHelper, FioWallet account) {
        super(coinId, address, connectivityHelper, account);
    }

    @Override
    public void estimateFee(WalletAccount.FeePriority feePriority, FeeEstimationListener listener) {
        try {
            // The fee is always looked up for the transfer-tokens action; feePriority plays no
            // part in the amount and is only echoed back to the listener.
            BigInteger fee = getFeeSync(FioSendRequest.FEE_TRANSFER_TOKENS_ACTION);
            listener.onFeeEstimation(feePriority, new AppResult<Value>(type.value(fee)));
        } catch (Exception e) {
            CrashReporter.getInstance().logException(e);
            listener.onFeeEstimation(feePriority, new AppResult<Value>(
                    new AppException("Cannot estimate fee", "ERR_FEE_ESTIMATION")));
        }
    }

    @Override
    protected void setupNetworkClient(ServerAddress address) {
        super.setupNetworkClient(address);
        // serverUrl has to be set first, because the network provider and both SDK setups on the
        // next lines take it as an argument.
        serverUrl = createServerUrl(address);
        networkProvider = new FIONetworkProvider(serverUrl);
        // The history provider uses its own history-node URL, picked from the coin type, rather
        // than serverUrl.
        transactionHistoryProvider = new FioTxHistoryProvider(type, mAddress);
        initializeFioSDKSingleton();
        initializeWalletSpecificFioSDK();
        // The balance check runs last in each poll because a change there starts a full history
        // reload through getHistoryTx.
        mPoller = () -> {
            log.info("{} network poller", mAccount.getName());
            getAccountInfo();
            getCurrentBlockInfo();
            getCurrentBalance();
        };
    }

    private void initializeFioSDKSingleton() {
        try {
            // A failure here is reported but not rethrown, so the per-wallet SDK and the poller
            // are still set up.
            FioSdkSingleton.createFioSDKSingletonForFioWallet(mAddress.getAddress(), serverUrl);
        } catch (Exception fioResponseError) {
            CrashReporter.getInstance().logException(fioResponseError);
        }
    }

    private void initializeWalletSpecificFioSDK() {
        FIOSDK fiosdkForWallet = new FIOSDK("", mAddress.getAddress(), "", new AbiFIOSerializationProvider(),
                new SoftKeySignatureProvider(), serverUrl);
        // The per-wallet SDK is built only from the wallet address and serverUrl and is handed to
        // the account.
        mAccount.setFioSdkForWallet(fiosdkForWallet);
    }

    public FIONetworkProvider getNetworkProvider() {
        return networkProvider;
    }

    public GetInfoResponse getInfo() throws GetInfoError {
        return networkProvider.getInfo();
    }

    /**
     * Get Current Balance Via Server
     * Compare local and server balance if different then reload the transaction history
     */
    private void getCurrentBalance() {
        // Returns silently if setup has not yet run or there is no address; no status update is
        // sent in that case.
        if (mAddress == null || networkProvider == null)
            return;
        // The status object is created before the try so that the finally block can publish it
        // even when the fetch fails, in which case it carries no balance info.
        AccountStatus accountStatus = new AccountStatus("balance");
        BigInteger balance;
        long previousBalance;
        try {
            previousBalance = mAccount.getBalance(type).getBigInt().longValue();
            balance = getBalanceSync();
            accountStatus.setAccountInfo(new JSONObject().put("balance", balance.toString()));
            // The raw balance is passed through type.value and back to a long so that it matches
            // the form of the stored balance. For example, a stored balance of 4000 and a server
            // balance of 5000 differ, so the history is reloaded.
            long newBalance = type.value(balance.longValue()).getBigInt().longValue();
            if (newBalance != previousBalance) {
                // getHistoryTx ignores both arguments and reports through mListener, so the status
                // and cast passed here have no effect on the result.
                getHistoryTx(new AccountStatus(null), (AccountBlockchainEventListener) mAccount);
            }
        } catch (GetFIOBalanceError fioBalanceError) {
            log.error("Error fetching FIO balance: " + fioBalanceError.getResponseError().getMessage());
        } catch (JSONException e) {
            log.error("Error fetching FIO balance: " + e.getMessage());
        } finally {
            // This always runs, on the account worker, so the listener sees a balance status after
            // every poll. Exceptions other than the two caught above still propagate after it
            // runs.
            mAccount.getWorker().execute(() -> mListener.onAccountStatusUpdate(accountStatus));
        }
    }

    private void getAccountInfo() {
        if (mAddress == null || networkProvider == null)
            return;
        try {
            GetFIONamesRequest getFIONamesRequest = new GetFIONamesRequest(mAddress.getAddress());
            GetFIONamesResponse getFIONamesResponse = networkProvider.getFIONames(getFIONamesRequest);
            AccountStatus accountStatus = new AccountStatus(null);
            accountStatus.setAccountInfo(getFIONamesResponse.toJson());
            // Unlike the balance and block updates, this status goes straight to the account on
            // the polling thread and not through the worker.
            mAccount.onAccountStatusUpdate(accountStatus);
        } catch (GetFIONamesError fioNamesError) {
            log.error("error fetching FIO names: " + fioNamesError.getResponseError().getMessage());
        }
    }

    private void getCurrentBlockInfo() {
        if (mAddress == null || networkProvider == null)
            return;
        try {
            GetInfoResponse getInfoResponse = networkProvider.getInfo();
            //Update the blockheight only if it is different from local value
            if (mAccount.getLastBlockSeenHeight() != getInfoResponse.getHeadBlockNumber().longValue()) {
                BlockHeader blockHeader = new BlockHeader(type, 0, getInfoResponse.getHeadBlockNumber().intValue());
                mAccount.getWorker().execute(() -> {
                    // mListener is checked again here because the task runs later on the worker,
                    // and the listener may have changed by then.
                    if (mListener != null) mListener.onNewBlock(blockHeader);
                });
            }
        } catch (GetInfoError fioResponseError) {
             log.error("error fetchin block height info: " + fioResponseError.getResponseError().getMessage());
            fioResponseError.printStackTrace();
        }
    }


    //get balance from server
    public BigInteger getBalanceSync() throws GetFIOBalanceError {
        // This method has no null guard, so calling it before setupNetworkClient fails.
        GetFIOBalanceRequest getFIOBalanceRequest = new GetFIOBalanceRequest(mAddress.getAddress());
        GetFIOBalanceResponse getFIOBalanceResponse = networkProvider.getFIOBalance(getFIOBalanceRequest);
        return getFIOBalanceResponse.getBalance();
    }

    public BigInteger getFeeSync(String endPoint) throws WalletAccount.WalletAccountException {
        GetFeeRequest getFeeRequest = new GetFeeRequest(endPoint, mAddress.getAddress());
        GetFeeResponse getFeeResponse = null;
        try {
            getFeeResponse = networkProvider.getFee(getFeeRequest);
            return getFeeResponse.getFee();
        } catch (GetFeeError getFeeErrorError) {
            // The node error is wrapped so that callers deal with a single wallet exception type.
            throw new WalletAccount.WalletAccountException(getFeeErrorError);
        }
    }

    @Override
    public synchronized void getHistoryTx(AccountStatus status, AccountBlockchainEventListener<FioTransaction> listener) {
        try {
            List<FioTransactionJson> fioTransactionJsons = transactionHistoryProvider.getAllTransactionsHistory();
            List<FioTransaction> fioTransactionList = new ArrayList<>();
            for (FioTransactionJson fioTx : fioTransactionJsons) {
                fioTransactionList.add(FioTransaction.createFioTransactionForStoringIntoNitrite(mAccount, fioTx));
            }
            mAccount.getWorker().execute(() -> mListener.onTransactionHistory(fioTransactionList, null));
        } catch (IOException e) {
            log.error("Error fetching transaction history: "+e.getMessage());
        }
    }

    @Override
    public AppResult<FioTransaction> broadcastTxSync(FioTransaction tx) {
        AppResult<FioTransaction> result = new AppResult<>(false);
        try {
            // The request carries the transaction's single signature together with its serialized
            // form.
            PushTransactionRequest pushTransactionRequest = new PushTransactionRequest(Lists.newArrayList(tx.getSignature()), 0, "", tx.getSerializedTx());
            PushTransactionResponse pushTransactionResponse = networkProvider.pushTransaction(pushTransactionRequest);
            // The id the node assigns is stored on tx before the success result is built, so
            // callers receive the transaction with its id.
            tx.setTxId(pushTransactionResponse.getTransactionId());
            result = new AppResult<>(tx);

            // The processed section of the response is turned into a JSON string and parsed with
            // Jackson into a FioTransactionJson, so the listener gets a transaction in the same
            // form the history path produces.
            String txJsonString = new JSONObject(pushTransactionResponse.getProcessed()).toString();
            FioTransactionJson txJson = new ObjectMapper().readValue(txJsonString, FioTransactionJson.class);
            FioTransaction fioTx = FioTransaction.createFioTransactionForStoringIntoNitrite(tx.getWalletAccount(), txJson);

            mAccount.getWorker().execute(() -> mListener.onTransactionUpdate(fioTx, null));
            return result;
        } catch (PushTransactionError pushTxError) {
            log.error("Error broadcasting transaction " + pushTxError.getResponseError().getMessage());
            return createAppResultFromPushTransactionError(pushTxError);
        } catch (JsonProcessingException e) {
            log.error("Error deserializing broadcasted transaction: " + e.getMessage());
            mAccount.getWorker().execute(() -> mListener.onTransactionUpdate(tx, null));
            return result;
        }
    }

    /**
     * Will try to extract a valid message from PushTransactionError
     * @param pushTransactionError The error we received from server
     * @return appResult for this error
     */
    private AppResult createAppResultFromPushTransactionError(PushTransactionError pushTransactionError) {
        try {
            // For a 400 response, the first field error is used because it is more specific. Any
            // exception while extracting it, such as an empty field list, falls through to the
            // general message below.
            if (pushTransactionError.getResponseError().getCode() == 400) {
                return new AppResult<>(new Exception(pushTransactionError.getResponseError().getFields().get(0).getError()));
            }
        } catch (Exception e) {
            log.error("Failed to extract valid message from PushTransactionError: " + e.getMessage());
        }
        return new AppResult<>(new Exception(pushTransactionError.getResponseError().getMessage()));
    }

    public String getServerUrl() {
        return serverUrl;
    }

}
