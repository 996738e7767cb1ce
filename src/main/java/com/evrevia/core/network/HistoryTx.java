/*
 * Holds one history entry: its transaction hash, the chain height, and either raw JSON or a typed
 * transaction, depending on which constructor built it. All fields are final, so an entry never
 * changes after it is built. The JSON form and the outpoint form leave transaction null, while the
 * typed form leaves txJson null.
 */
package com.evrevia.core.network;

import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.TransactionOutPoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryTx<T extends AbstractTransaction> {

    protected final org.bitcoinj.core.Sha256Hash txHash;
    protected final int height;
    protected final JSONObject txJson;
    protected final T transaction;

    public HistoryTx(JSONObject json) throws JSONException {
        // The hash is lowercased before wrapping. tx_hash and height are required and throw
        // JSONException if missing, but tx is optional, so txJson can be null.
        txHash = Sha256Hash.wrap(json.getString("tx_hash").toLowerCase());
        height = json.getInt("height");
        txJson = json.optJSONObject("tx");
        transaction = null;
    }

    public HistoryTx(TransactionOutPoint txop, int height) {
        txHash = txop.getHash();
        this.height = height;
        // The outpoint form gets an empty JSON object rather than null.
        txJson = new JSONObject();
        transaction = null;
    }

    public HistoryTx(T tx) {
        transaction = tx;
        txHash = transaction.getHash();
        // The long chain height is narrowed to an int, so a height beyond the int range would wrap
        // around.
        height = Long.valueOf(transaction.getAppearedAtChainHeight()).intValue();
        txJson = null;
    }

    /**
     * A single malformed element aborts the whole conversion with JSONException. The returned list
     * is immutable, and every entry is built in the JSON form.
     */
    public static List<HistoryTx> historyFromArray(JSONArray jsonArray) throws JSONException {
        ImmutableList.Builder list = ImmutableList.builder();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(new HistoryTx(jsonArray.getJSONObject(i)));

        }
        return list.build();
    }

    public org.bitcoinj.core.Sha256Hash getTxHash() {
        return txHash;
    }

    public int getHeight() {
        return height;
    }

    public JSONObject getTxJson() {
        return txJson;
    }

    public T getTx() {
        return transaction;
    }

}
