/*
 * Holds WalletConnect settings and signs Binance transaction JSON with a supplied key. Each signed
 * transaction's first-message symbol is remembered. That set is the only state shared with
 * isAutoSignTxType, so an order-type message counts as auto-signable only after a transaction with
 * the same symbol was signed through this instance.
 */
package com.evrevia.core.specs;

import com.evrevia.app.AppResult;
import com.evrevia.core.crypto.DECrypterElement;
import com.evrevia.core.wallet.families.binance.BinanceWallet;

import java.util.HashSet;

import javax.annotation.Nonnull;

import org.bitcoinj.crypto.DeterministicKey;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

public class WalletConnectSpec implements ServiceSpec {
    boolean mSupportAutomaticSigning;

    private HashSet<String> mAutoSignSymbols = new HashSet<>();

    public WalletConnectSpec(boolean supportAutomaticSigning) {
        mSupportAutomaticSigning = supportAutomaticSigning;
    }

    @Override
    @Nonnull
    public ServiceSpec.ServiceType getServiceType() {
        return ServiceType.WALLET_CONNECT;
    }

    public boolean isAutoSigningSupported() {
        return mSupportAutomaticSigning;
    }

    public AppResult<JSONObject> signBNBTransaction(BinanceWallet account, JSONObject tx, DeterministicKey key) {
        try {
            JSONObject result = new JSONObject();

            // The full JSON text, encoded in the platform default charset, is what gets signed.
            // The result holds the hex signature and the hex uncompressed public key.
            byte[] signedBytes = account.signEncodedBytes(tx.toString().getBytes(), key );
            result.put("signature", Hex.toHexString(signedBytes));
            result.put("publicKey", Hex.toHexString(account.getPublicKeyPointUncompressed()));

            // Only the first msgs entry is read. Its symbol is recorded only after signing
            // succeeds, and any exception here turns the whole call into an error result.
            JSONObject msg = tx.getJSONArray("msgs").getJSONObject(0);
            if (msg.has("symbol")) {
                mAutoSignSymbols.add(msg.optString("symbol"));
            }

            return new AppResult(result);
        } catch (Exception e) {
            e.printStackTrace();
            return new AppResult(e);
        }
    }

    public AppResult<DeterministicKey> getSignKey(BinanceWallet account, DECrypterElement deCrypterElement) {
        try {
            DeterministicKey key = account.getAccountKey(deCrypterElement.getKey());
            return new AppResult(key);
        } catch (Exception e) {
            return new AppResult(e);
        }
    }

    public boolean isAutoSignTxType(JSONObject tx) {
        try {
            // A message with refid is always accepted. One with ordertype is accepted only if its
            // symbol was recorded earlier. Anything else, or unreadable JSON, is rejected.
            JSONObject msg = tx.getJSONArray("msgs").getJSONObject(0);
            if (msg.has("refid")) {
                return true;
            } else if(msg.has("ordertype")) {
                String symbol = msg.optString("symbol");
                return mAutoSignSymbols.contains(symbol);
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }
}
