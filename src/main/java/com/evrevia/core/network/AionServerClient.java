/*
 * Adapts the Ethereum-family websocket client for Aion: balance notifications are decoded from hex
 * and forwarded only when useful, and gas estimation sends an eth_estimateGas request over the
 * socket and stores the result in the send request.
 */
package com.evrevia.core.network;

import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;
import com.evrevia.core.wallet.families.aion.AionAddress;
import com.evrevia.core.wallet.families.aion.AionFamilyWallet;
import com.evrevia.core.wallet.families.aion.AionSendRequest;
import com.evrevia.core.wallet.families.aion.AionTransaction;
import com.evrevia.core.wallet.families.ethereum.EthFamilyWallet;
import com.google.common.util.concurrent.ListenableFuture;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aion server client built on the Ethereum family websocket client.
 */
public class AionServerClient extends EthServerClient<AionFamilyWallet, AionTransaction, AionAddress> {
    private static final Logger log = LoggerFactory.getLogger(AionServerClient.class);

    public AionServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper) {
        super(coinId, coinAddress, connectivityHelper);
    }

    public AionServerClient(String coinId, CoinAddress coinAddress, ConnectivityHelper connectivityHelper, AionFamilyWallet account) {
        super(coinId, coinAddress, connectivityHelper, account);
    }

    @Override
    void newBalanceMessage(JSONObject newBalanceJson) throws JSONException {
        // Strips 0x and parses base 16, so "0x1f4" becomes 500 units.
        Value newBalance = type.value(new BigInteger(newBalanceJson.getString("balance").replace("0x",""),16));
        log.info("New balance {}", newBalance);

        // Forwards when the balance changed, or while the account is still loading so an equal
        // first value still arrives; the listener gets the raw hex string.
        if(!mAccount.getBalance().equals(newBalance) || mAccount.isLoading()) {
            log.info("new balance sending to transaction listener");
            mListener.onAccountStatusUpdate(new AccountStatus(newBalanceJson.getString("balance")));
        }

        // The nonce is stored on every message, even when no status update is sent.
        mAccount.setNonce(newBalanceJson.getString("nonce"));
    }

    @Override
    public void estimateGasSync(SendRequest req) throws WalletAccount.WalletAccountException {
        AionSendRequest request = (AionSendRequest) req;
        log.info("Estimate gas...");
        try {
            JSONObject obj = new JSONObject();
            obj.put("msg", "contract_event");
            obj.put("type", "eth_estimateGas");

            JSONObject details = request.getJsonDetails();
            obj.put("eth_estimateGas", details);

            final ListenableFuture<JSONObject> future = mWebSocket.request(obj);
            // The reply must arrive within 15 TIMEOUT_UNITS or get throws, which is wrapped below.
            final JSONObject reply = future.get(15L, TIMEOUT_UNITS);

            // Also hex: "0x5208" gives 21000.
            BigInteger gasLimit = new BigInteger(reply.getString("result").replace("0x",""),16);


            // Estimates above MAX_GAS_LIMIT are refused instead of being applied to the request.
            if (gasLimit.compareTo(EthFamilyWallet.MAX_GAS_LIMIT) > 0) {
                throw new WalletAccount.WalletAccountException("Gas limit too high");
            }

            request.updateGasLimit(gasLimit);

        } catch (WalletAccount.WalletAccountException wae) {
            throw wae;
        } catch (Exception e) {
            // Any other failure, such as a timeout, a missing result or bad hex, becomes a
            // WalletAccountException.
            throw new WalletAccount.WalletAccountException(e);
        }
    }
}
