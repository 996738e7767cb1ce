/*
 * Presents a Tron transaction as a transfer of one TRC10 token. It reuses the parsed JSON and any
 * attached info of an existing TronTransaction, then switches the coin type to the token. The
 * value is computed only from that token's TransferAssetContract entries.
 */
package com.evrevia.core.wallet.families.tron;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.wallet.transaction.CryptoTransaction;

public class TRC10Transaction extends TronTransaction {

    public TRC10Transaction(TronWallet wallet, CoinType subType, TronTransaction tx) {
        super(wallet, tx.txJson);
        if (tx.txInfo != null) {
            setTronTransactionInfo(tx.txInfo);
        }
        // getValue casts this coin type to TRC10Token, so subType must be one.
        mCoinType = subType;
    }

    @Override
    public com.evrevia.core.coins.Value getValue() {
        com.evrevia.core.coins.Value value = mCoinType.zeroCoin();


        for (Contract c : this.txJson.getRawData().getContract()) {
            if (c.getType().equalsIgnoreCase(TronTransactionTypes.TransferAssetContract.name())) {

                // Asset names are matched against the token id without regard to case. If several
                // contracts match, the last one's amount wins; the amounts are not summed.
                if (c.getParameter().getValue().getAssetName().equalsIgnoreCase(((TRC10Token) mCoinType).getTronAsset().getId())) {
                    value = mCoinType.value(c.getParameter().getValue().getAmount().longValue());
                    // When isSend() reports true, the amount is negated so an outgoing transfer
                    // shows as a debit.
                    if (isSend()) {
                        value = value.negate();
                    }
                }
            }
        }
        return value;
    }
    @Override
    public CryptoTransaction.TransactionType getTransactionType() {
        return CryptoTransaction.TransactionType.VALUE_TRANSFER;
    }

}
