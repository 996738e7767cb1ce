/*
 * Sums the amounts of one coin type's confirmed transactions into sent and received totals. The
 * whole cursor is walked once in the constructor, and the getters return the stored totals and the
 * same cursor.
 */
package com.evrevia.core.wallet;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.database.AppCursor;
import com.evrevia.core.wallet.transaction.AbstractTransaction;
import com.google.common.math.LongMath;

import org.bitcoinj.core.TransactionConfidence;

public class TransactionStats {
    private CoinType mCoinType;
    private Value mSend;
    private Value mReceive;
    private AppCursor<AbstractTransaction> mTransactions;

    public TransactionStats(CoinType coinType, AppCursor<AbstractTransaction> transactions) {
        this.mCoinType = coinType;
        this.mTransactions = transactions;
        long send = 0;
        long receive = 0;
        for (AbstractTransaction tx : mTransactions) {
            // Only transactions in the BUILDING state are counted; pending or dead ones are
            // skipped.
            if (tx.getConfidenceType() != TransactionConfidence.ConfidenceType.BUILDING) {
                continue;
            }

            if (tx.isInternal()) {
                // If it's an internal transfer, just count the fee as spent
                send = LongMath.checkedAdd(send, tx.getFee().negate().getValue());
            } else if (tx.isSend()) {
                // If it's a send, then add everything
                send = LongMath.checkedAdd(send, tx.getValue().getValue());
            } else {
                // If it's a receive, then add just the value
                receive = LongMath.checkedAdd(receive, tx.getValue().getValue());
            }
        }
        this.mSend = mCoinType.value(send);
        this.mReceive = mCoinType.value(receive);
    }

    public AppCursor<AbstractTransaction> getTransactions() {
        return this.mTransactions;
    }

    public Value getTotalSend() {
        return this.mSend;
    }

    public Value getTotalReceive() {
        return this.mReceive;
    }

    public Value getTotal() {
        // The two totals are simply added, so their signs decide the net figure.
        return this.mReceive.add(this.mSend);
    }
}
