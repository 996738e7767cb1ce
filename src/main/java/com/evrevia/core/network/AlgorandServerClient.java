/*
 * Polls an Algorand node through an algod client and turns its replies into wallet events.
 * setupNetworkClient must run first: it builds the API wrapper from the server URL and installs a
 * poller that calls getAccountInformation. Account data, history and block lookups are fetched on
 * the poller or the network executor, and most listener callbacks are handed to the account's
 * worker. The node reports transactions with a chain height but no time, so a separate block
 * request fills in each transaction's timestamp.
 */
package com.evrevia.core.network;

import com.algorand.algosdk.algod.client.AlgodClient;
import com.algorand.algosdk.algod.client.ApiException;
import com.algorand.algosdk.algod.client.model.Account;
import com.algorand.algosdk.algod.client.model.Block;
import com.algorand.algosdk.algod.client.model.Transaction;
import com.algorand.algosdk.algod.client.model.TransactionID;
import com.algorand.algosdk.algod.client.model.TransactionList;
import com.algorand.algosdk.algod.client.model.TransactionParams;
import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.wallet.families.algorand.AlgorandAddress;
import com.evrevia.core.wallet.families.algorand.AlgorandApi;
import com.evrevia.core.wallet.families.algorand.AlgorandTransaction;
import com.evrevia.core.wallet.families.algorand.AlgorandWallet;
import com.evrevia.stratumj.ServerAddress;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.util.ArrayList;

import org.dizitart.no2.objects.Cursor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlgorandServerClient extends AbstractPollServerClient<AlgorandWallet, AlgorandTransaction, AlgorandAddress> {
  private static final Logger log = LoggerFactory.getLogger(AlgorandServerClient.class);
  public static final String ID = "id";
  /**
   * Null until setupNetworkClient runs, so every request method here needs that setup to have
   * happened first.
   */
  private AlgorandApi algorandApi;

  public AlgorandServerClient(String id, CoinAddress address, ConnectivityHelper connectivityHelper, AlgorandWallet account) {
    super(id, address, connectivityHelper, account);
  }

  @Override
  protected void setupNetworkClient(ServerAddress serverAddress) {
    super.setupNetworkClient(serverAddress);
    String serverAddr = createServerUrl(serverAddress);

    AlgodClient algorandClient = new AlgodClient();
    algorandClient.setBasePath(serverAddr);
    algorandApi = new AlgorandApi(algorandClient);

    mPoller = () -> {
      log.info("{} network poller", mAccount.getName());
      getAccountInformation();
    };
  }

  /**
   * Returns false only when the block request throws ApiException; a transaction with height 0 or
   * an already-set timestamp makes no request and returns true. For example, height 500 with
   * timestamp 0 loads block 500 and copies its timestamp onto the transaction.
   */
  private boolean updateTransactionTimestamp(AlgorandTransaction tx) {
    try {
      if (tx.getAppearedAtChainHeight() > 0 && tx.getTimestamp() == 0) {
        long height = tx.getAppearedAtChainHeight();
      log.info("fetching block {} to fill transaction timestamp ", height);
        Block block = algorandApi.getBlock(BigInteger.valueOf(height));
        tx.setTimestamp(block.getTimestamp().longValue());
      }
      return true;
    } catch (ApiException e) {
      log.error("error fetching block timestamp for tx " + tx.getHashAsString());
      return false;
    }
  }

  /**
   * Fills timestamps on the network executor and drops transactions whose block lookup failed,
   * then reports the rest one by one on the worker, where the listener is checked again because it
   * may have been cleared in between.
   */
  public void updateTransactions(Cursor<AlgorandTransaction> cursor) {
    getNetworkExecutor().execute(() -> {
      final ArrayList<AlgorandTransaction> txList = new ArrayList<>();
      for (AlgorandTransaction tx : cursor) {
        if(updateTransactionTimestamp(tx)) {
          txList.add(tx);
        }
      }
      mAccount.getWorker().execute(() -> {
        if(mListener != null) {
          for (AlgorandTransaction tx : txList) {
            mListener.onTransactionUpdate(tx, null);
          }
        }
      });
    });
  }

  @Override
  public void getHistoryTx(AccountStatus status,
                           AccountBlockchainEventListener<AlgorandTransaction> txHistoryListener) {
    final ArrayList<AlgorandTransaction> transactions = new ArrayList<>();
    getNetworkExecutor().execute(() -> {
      try {
        // The status string holds the first round in decimal, so "1200" passes round 1200 as the
        // first-round argument; a missing or unparsable value leaves it null and is sent to the
        // crash reporter instead of aborting.
        BigInteger firstRound = null;
        try {
          firstRound = status.getStatus() != null ? new BigInteger(status.getStatus()) : null;
        } catch (Exception e) {
          CrashReporter.getInstance().logException(e);
        }
        TransactionList txList = algorandApi.transactions(mAddress.toString(), firstRound, null, null, null, null);
        for (Transaction tx : txList.getTransactions()) {
          AlgorandTransaction algoTx = new AlgorandTransaction(mAccount, type, tx);
          // The boolean result is ignored here, so a transaction whose block lookup failed is
          // still returned with timestamp 0.
          updateTransactionTimestamp(algoTx);
          transactions.add(algoTx);
        }
        // Unlike the other callbacks in this class, this one runs on the network executor thread
        // rather than the account's worker.
        txHistoryListener.onTransactionHistory(transactions, null);
      } catch (Exception e) {
        log.info("error fetching transaction tx", e);
        // Any failure, including the transaction query itself, marks the client as disconnected.
        onNetworkClientDisconnected();
      }
    });
  }

  @Override
  public AppResult<AlgorandTransaction> broadcastTxSync(AlgorandTransaction tx) {
    try {
      // The ID returned by the node becomes the transaction hash; any failure is returned inside
      // the AppResult instead of being thrown.
      TransactionID txId = algorandApi.rawTransaction(tx.getRawTx());
      tx.setHash(txId.getTxId());
      return new AppResult<>(tx);
    } catch (Exception e) {
      log.error("error broadcasting tx", e);
      return new AppResult<>(e);
    }
  }

  public void getAccountInformation() {
    if (mAddress != null && mListener != null) {
      try {
        Account accountInfo = algorandApi.accountInformation(mAddress.getAddress());
        // A new-block event is posted only when the account's round differs from the last height
        // the wallet saw, and its timestamp is 0 because the account reply carries no block time.
        if (mAccount.getLastBlockSeenHeight() != accountInfo.getRound().longValue()) {
          BlockHeader blockHeader = new BlockHeader(type, 0, accountInfo.getRound().intValue());
          mAccount.getWorker().execute(() -> {
            if (mListener != null) {
              mListener.onNewBlock(blockHeader);
            }
          });
        }
        // The whole account reply is serialized to JSON as the status string and posted on every
        // poll, whether or not the round changed.
        Gson gson = new Gson();
        mAccount.getWorker().execute(() -> {
          if (mListener != null) {
            mListener.onAccountStatusUpdate(new AccountStatus(gson.toJson(accountInfo)));
          }
        });
      } catch (Exception e) {
        log.info("error loading account info", e);
        onNetworkClientDisconnected();
      }
    }
  }

  /**
   * Runs on the caller's thread, not the network executor, and lets ApiException from the node
   * reach the caller.
   */
  public TransactionParams getTransactionParams() throws ApiException {
    return algorandApi.transactionParams();
  }
}
