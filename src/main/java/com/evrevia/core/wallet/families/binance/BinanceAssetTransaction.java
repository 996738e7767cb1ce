/*
 * Presents an existing transaction as a transfer of a sub-asset, reusing its original payload but
 * reporting value and coin type in the given subtype.
 */
package com.evrevia.core.wallet.families.binance;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.transaction.CryptoTransaction;

public class BinanceAssetTransaction extends BinanceTransaction {

    public BinanceAssetTransaction(BinanceWallet wallet, CoinType subType, BinanceTransaction tx) throws AddressMalformedException {
        super(wallet, tx.getOrigTx());
        // Set after the parent constructor runs, so the subtype is what getValue and callers see.
        mCoinType = subType;
    }

    @Override
    public Value getValue() {
        Value value = mCoinType.zeroCoin();
        // Any failure converting the original value leaves the subtype's zero value as the result.
        try {
            value = mCoinType.value(getOrigTx().getValue());
        } catch (Exception e){
        }
        return value;
    }

    @Override
    public CryptoTransaction.TransactionType getTransactionType() {
        return CryptoTransaction.TransactionType.VALUE_TRANSFER;
    }
}
