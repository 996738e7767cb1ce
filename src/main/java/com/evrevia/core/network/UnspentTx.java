/*
 * Holds one unspent output of an address: the fields inherited from HistoryTx plus the output
 * index and the amount. It is built either from a server listunspent entry or directly from an
 * outpoint. Two entries are equal when the hash, height, index and value all match.
 */
package com.evrevia.core.network;

import com.evrevia.core.wallet.families.bitcoin.BitTransaction;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;

import org.bitcoinj.core.TransactionOutPoint;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Electrum listunspent entry {"tx_hash", "tx_pos", "height", "value"}: an output the address can spend.
 */
public class UnspentTx extends HistoryTx<BitTransaction> {
    private final int mTxPos;
    private final long mValue;

    public UnspentTx(JSONObject json) throws JSONException {
        super(json);
        mTxPos = json.getInt("tx_pos");
        mValue = json.getLong("value");
    }

    public UnspentTx(TransactionOutPoint txop, long value, int height) {
        super(txop, height);
        // The outpoint index is a long, narrowed here to an int.
        mTxPos = (int) txop.getIndex();
        mValue = value;
    }

    public static List<UnspentTx> unspentFromArray(JSONArray jsonArray) throws JSONException {
        // One malformed entry throws a JSONException and fails the whole list. The returned list
        // is immutable.
        ImmutableList.Builder<UnspentTx> list = ImmutableList.builder();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(new UnspentTx(jsonArray.getJSONObject(i)));
        }
        return list.build();
    }

    public int getTxPos() {
        return mTxPos;
    }

    /** In the coin's smallest units. */
    public long getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UnspentTx)) return false;
        UnspentTx other = (UnspentTx) o;
        // equals and hashCode use the same four fields, so equal entries land in the same hash
        // buckets.
        return mTxPos == other.mTxPos && mValue == other.mValue && height == other.height
                && txHash.equals(other.txHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(txHash, mTxPos, mValue, height);
    }
}
