/*
 * Connects to a Binance DEX REST endpoint to poll node height and account balances, fetch recent
 * transactions and broadcast signed transactions. setupNetworkClient must run first: it creates
 * the REST client and a poller that calls getHeight then getBalances. Node calls run on the
 * calling thread, and their results are handed to the listener on the account's worker. Balances
 * are reshaped into a small JSON document with sequence, account number and per-symbol free
 * amounts, which serves as the account status string.
 */
package com.evrevia.core.network;

import com.binance.dex.api.client.BinanceDexApiClientFactory;
import com.binance.dex.api.client.BinanceDexApiRestClient;
import com.binance.dex.api.client.domain.Account;
import com.binance.dex.api.client.domain.Balance;
import com.binance.dex.api.client.domain.Infos;
import com.binance.dex.api.client.domain.Transaction;
import com.binance.dex.api.client.domain.TransactionMetadata;
import com.binance.dex.api.client.domain.TransactionPage;
import com.binance.dex.api.client.domain.request.TransactionsRequest;
import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.wallet.families.binance.BinanceAddress;
import com.evrevia.core.wallet.families.binance.BinanceTransaction;
import com.evrevia.core.wallet.families.binance.BinanceWallet;
import com.evrevia.stratumj.ServerAddress;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinanceServerClient extends AbstractPollServerClient<BinanceWallet, BinanceTransaction, BinanceAddress> {
  private static final Logger log = LoggerFactory.getLogger(BinanceServerClient.class);
  /**
   * Null until setupNetworkClient runs.
   */
  private BinanceDexApiRestClient binanceClient = null;

  public BinanceServerClient(String id, CoinAddress address, ConnectivityHelper connectivityHelper) {
    super(id, address, connectivityHelper);
  }

  public BinanceServerClient(String id, CoinAddress address, ConnectivityHelper connectivityHelper, BinanceWallet account) {
    super(id, address, connectivityHelper, account);
  }

  @Override
  protected void setupNetworkClient(ServerAddress serverAddress) {
    super.setupNetworkClient(serverAddress);
    String serverAddr = createServerUrl(serverAddress);
    binanceClient = BinanceDexApiClientFactory.newInstance().newRestClient(serverAddr);
    mPoller = () -> {
      log.info("{} network poller", mAccount.getName());
      getHeight();
      getBalances();
    };
  }

  @Override
  public void getHistoryTx(AccountStatus status,
                           AccountBlockchainEventListener<BinanceTransaction> txHistoryListener) {
    try {
      TransactionsRequest txRequest = new TransactionsRequest();
      txRequest.setAddress(mAddress.toString());

      // Once a transaction height has been seen, the search starts one second after the last
      // transaction's timestamp, converted to milliseconds; a timestamp of 1000 gives a start time
      // of 1001000. Otherwise it starts a fixed offset before the current time.
      if(mAccount.getTxLastBlockSeenHeight() > 0) {
        long startTime = (mAccount.getLastTransaction().getTimestamp() + 1) * 1000;
        txRequest.setStartTime(startTime);
      } else {
        txRequest.setStartTime(System.currentTimeMillis() - 5809400000L);
      }
      // Only the single page returned here is used; on any error the failure is only logged and
      // the listener is not called.
      TransactionPage txPage = binanceClient.getTransactions(txRequest);
      ArrayList<BinanceTransaction> txList = new ArrayList<>();
      for (Transaction tx : txPage.getTx()) {
        txList.add(new BinanceTransaction(mAccount, tx));
      }
      mAccount.getWorker().execute(() -> txHistoryListener.onTransactionHistory(txList, null));
    } catch (Exception e) {
      log.info("error fetching transaction tx", e);
    }
  }

  @Override
  public AppResult<BinanceTransaction> broadcastTxSync(BinanceTransaction tx) {
    try {
      // The wallet itself is needed to build the broadcast body.
      RequestBody body = tx.getRequestBody(mAccount);

      List<TransactionMetadata> metadata = binanceClient.broadcast(body, true);
      if (!metadata.isEmpty()) {
        log.info(metadata.get(0).toString());
      }
      // Only the first metadata entry is checked: an empty list or a non-ok entry yields
      // AppResult(false), and on success its hash becomes the transaction hash.
      if(!metadata.isEmpty() && metadata.get(0).isOk()) {
        tx.setHash(metadata.get(0).getHash());
        return new AppResult<>(tx);
      } else {
        return new AppResult<>(false);
      }
    } catch (IOException e) {
      CrashReporter.getInstance().logException(e);
      return new AppResult<>(e);
    }
  }

  public void getBalances() {
    if (mAddress != null && mListener != null) {
      try {
        Account account = binanceClient.getAccount(mAddress.toString());
        JSONObject accountStatus = new JSONObject();
        accountStatus.put("sequence", account.getSequence());
        accountStatus.put("accountNumber", account.getAccountNumber());
        JSONArray balancesArray = new JSONArray();
        // Sorting by symbol makes the JSON independent of the order in which the server lists
        // balances, and only symbol and free amount are kept.
        for (Balance balance : ImmutableList.sortedCopyOf(new Comparator<Balance>() {
          @Override
          public int compare(Balance balance, Balance t1) {
            return balance.getSymbol().compareTo(t1.getSymbol());
          }
        }, account.getBalances())) {
          JSONObject balanceJSON = new JSONObject();
          balanceJSON.put("symbol", balance.getSymbol());
          balanceJSON.put("free", balance.getFree());
          balancesArray.put(balanceJSON);
        }
        accountStatus.put("balances", balancesArray);
        AccountStatus status = new AccountStatus(accountStatus.toString());
        mAccount.getWorker().execute(() -> mListener.onAccountStatusUpdate(status));
      } catch (Exception e) {
        log.info("error fetching balances");
        // On failure the listener still gets a status update, with null as the status.
        mAccount.getWorker().execute(() -> mListener.onAccountStatusUpdate(null));
      }
    }
  }


  public void getHeight() {
    if (mListener != null) {
      try {
          Infos nodeInfo = binanceClient.getNodeInfo();

          // The header is posted on every call without comparing against the last seen height,
          // with timestamp 0 and the node's network name as chain id.
          BlockHeader blockHeader = new BlockHeader(type, 0, nodeInfo.getSyncInfo().getLatestBlockHeight().intValue());
          blockHeader.setChainId(nodeInfo.getNodeInfo().getNetwork());

          mAccount.getWorker().execute(() -> mListener.onNewBlock(blockHeader));
      } catch (Exception e) {
        log.info("error loading height", e);
      }
    }
  }

}
