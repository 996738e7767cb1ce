/*
 * Talks to an Ark node's HTTP API to poll height and balance, page through transaction history and
 * broadcast transactions. setupNetworkClient builds the API wrapper and a poller that calls
 * getHeight then getBalance. Replies arrive as JSON strings parsed with org.json, and results
 * reach the listener on the account's worker. History entries carry a block id rather than a
 * height, so updateTransactionBlock looks up that block to fill in each transaction's chain
 * height.
 */
package com.evrevia.core.network;

import com.evrevia.app.AppResult;
import com.evrevia.core.CrashReporter;
import com.evrevia.core.network.interfaces.AccountBlockchainEventListener;
import com.evrevia.core.wallet.families.ark.ArkAddress;
import com.evrevia.core.wallet.families.ark.ArkTransaction;
import com.evrevia.core.wallet.families.ark.ArkWallet;
import com.evrevia.core.wallet.families.ark.api.Api;
import com.evrevia.core.wallet.families.ark.http.Client;
import com.evrevia.stratumj.ServerAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dizitart.no2.objects.Cursor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkServerClient extends AbstractPollServerClient<ArkWallet, ArkTransaction, ArkAddress> {
  private static final Logger log = LoggerFactory.getLogger(ArkServerClient.class);
  /**
   * Null until setupNetworkClient runs; the polling methods and getFees check it, while history,
   * broadcast and block lookups use it directly.
   */
  private Api arkApi = null;

  public ArkServerClient(String id, CoinAddress address, ConnectivityHelper connectivityHelper, ArkWallet account) {
    super(id, address, connectivityHelper, account);
  }

  @Override
  protected void setupNetworkClient(ServerAddress serverAddress) {
    super.setupNetworkClient(serverAddress);
    String serverAddr = createServerUrl(serverAddress);
    Client arkClient = new Client(serverAddr);
    arkApi = new Api(arkClient);

    mPoller = () -> {
      log.info("{} network poller", mAccount.getName());
      getHeight();
      getBalance();
    };
  }

  /**
   * Fills missing heights on the network executor, keeps only transactions whose lookup did not
   * throw, then reports them on the worker. A transaction whose height is filled here is also
   * reported by updateTransactionBlock itself, so the listener can receive it twice.
   */
  public void updateTransactions(Cursor<ArkTransaction> cursor) {
    getNetworkExecutor().execute(() -> {
      final ArrayList<ArkTransaction> txList = new ArrayList<>();
      for (ArkTransaction tx : cursor) {
        if(updateTransactionBlock(tx)) {
          txList.add(tx);
        }
      }
      mAccount.getWorker().execute(() -> {
        for (ArkTransaction tx : txList) {
          mListener.onTransactionUpdate(tx, null);
        }
      });
    });
  }

  @Override
  public void getHistoryTx(AccountStatus status,
                           AccountBlockchainEventListener<ArkTransaction> txHistoryListener) {
    // The node request runs on the caller's thread, while parsing and the per-transaction block
    // lookups run on the worker.
    try {
      Map<String, Object> params = new HashMap<>();
      // The status string is sent as the page number, with at most 100 transactions per page.
      params.put("page", status.getStatus());
      params.put("limit", 100);
      String txs = arkApi.wallets.transactions(mAddress.toString(), params);
      mAccount.getWorker().execute(() -> {
        try {
          List<ArkTransaction> txList = new ArrayList<>();
          JSONObject txJsonList = new JSONObject(txs);
          if (txJsonList.has("data")) {
            for (int x = 0; x < txJsonList.getJSONArray("data").length(); x++) {
              JSONObject txJson = txJsonList.getJSONArray("data").getJSONObject(x);
              ArkTransaction tx = new ArkTransaction(mAccount, txJson);
              // The lookup result is ignored, so a transaction is listed even when its height
              // could not be filled.
              updateTransactionBlock(tx);
              txList.add(tx);
            }
          }
          // The reply's meta object is passed along unchanged, or null if the reply has none.
          txHistoryListener.onTransactionHistory(txList, txJsonList.optJSONObject("meta"));
        } catch (Exception e) {
          CrashReporter.getInstance().logException(e);
        }
      });
    } catch (Exception e) {
      log.info("error fetching transaction tx", e);
    }

  }

  @Override
  public AppResult<ArkTransaction> broadcastTxSync(ArkTransaction tx) {
    try {
      // The transaction is sent as a one-element JSON array; success needs a data.accept array
      // with at least one entry, and any other reply, including one without data, yields
      // AppResult(false).
      String result = arkApi.transactions.create(new JSONArray().put(new JSONObject(tx.getOrigTx().transaction.toJson())));
      log.info("broadcast tx result {}", result);
      JSONObject txResult = new JSONObject(result);

      if (txResult.has("data")) {
        if (txResult.getJSONObject("data").getJSONArray("accept").length() > 0) {
          return new AppResult<>(tx);
        }
      }
      return new AppResult<>(false);
    } catch (Exception e) {
      // On failure the result wraps a null exception, so callers get no error detail.
      CrashReporter.getInstance().logException(e);
      return new AppResult<>((Exception) null);
    }
  }


  public void getBalance() {
    try {
      if (arkApi != null && mListener != null) {
        String addressInfo = arkApi.wallets.show(mAddress.toString());
        AccountStatus status = new AccountStatus(addressInfo);
        mAccount.getWorker().execute(() -> mListener.onAccountStatusUpdate(status));
      }
    } catch (Exception e) {
      log.error("error fetching balance of {}", mAddress.toString(), e);
    }
  }

  public void getHeight() {
    try {
      if (arkApi != null && mListener != null) {
        // The height comes from data.now, narrowed to int; a header is posted only when it differs
        // from the last height seen, with its time from data.timestamp.
        String status = arkApi.node.status();
        JSONObject statusJson = new JSONObject(status);
        if (statusJson.has("data")) {
          JSONObject data = statusJson.getJSONObject("data");
          long block = data.getLong("now");
          if (mAccount.getLastBlockSeenHeight() != block) {
            BlockHeader header = new BlockHeader(type, data.getLong("timestamp"), (int) block);
            mAccount.getWorker().execute(() -> mListener.onNewBlock(header));
          }
        }
      }
    } catch (Exception e) {
      log.error("error fetching height", e);
    }
  }

  /**
   * Returns an empty JSONObject when the API is not set up or the request fails, so callers never
   * receive null.
   */
  public JSONObject getFees() {
    try {
      if (arkApi != null) {
        String fees = arkApi.node.fees();
        return new JSONObject(fees);
      }
    } catch (Exception e) {
      log.error("error fetching fees");
    }
    return new JSONObject();
  }

  private boolean updateTransactionBlock(ArkTransaction tx) {
    try {
      // Only transactions with height 0 trigger a lookup; a block reply without data.height leaves
      // the transaction unchanged but still counts as success, and only a thrown exception returns
      // false.
      if (tx.getAppearedAtChainHeight() == 0) {
        log.info("fetching block {} to fill transaction height", tx.getBlockId());
        String blockId = tx.getBlockId();
        String blockInfo = arkApi.blocks.show(blockId);
        JSONObject blockJson = new JSONObject(blockInfo);
        if (blockJson.has("data") && !blockJson.isNull("data") && blockJson.getJSONObject("data").has("height")) {
          tx.setAppearedAtChainHeight(blockJson.getJSONObject("data").getLong("height"));
          mAccount.getWorker().execute(() -> mListener.onTransactionUpdate(tx, null));
        }
      }
      return true;
    } catch (Exception e) {
      log.error("error fetching block timestamp for tx " + tx.getHashAsString());
      return false;
    }
  }
}
