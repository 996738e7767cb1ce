/*
 * Views a NEM transaction as a transfer of one mosaic token, rebuilding it from the original
 * transaction JSON under the token's parent coin type.
 */
package com.evrevia.core.wallet.families.nem;

import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.AddressMalformedException;

import org.json.JSONException;

public class MosaicTransaction extends NemTransaction {

    CoinType tokenType;
    private Value value;

    public MosaicTransaction(NemWallet account, CoinType tokenType, NemTransaction tx) throws JSONException, AddressMalformedException {

        super(account, tokenType.getParentType(), tx.getOriginalTxJson());
        this.tokenType = tokenType;
    }


    @Override
    public Value getValue() {

        if (value != null) {
            return value;
        }

        if (mAccount != null && mosaicTransfers.containsKey(((Mosaic) tokenType).getMosaicId())) {

            Long lv = mosaicTransfers.get(((Mosaic) tokenType).getMosaicId());
            // The mosaic quantity on the transfer is scaled by the transaction amount over
            // 1,000,000, so quantity 5 with amount 2,000,000 gives 10. The result is cached with
            // its sign for later calls.
            value = tokenType.value(lv).multiply(amount.getBigInt()).divide(1000000L);
            if (mAccount.isAddressMine(sender)) {
                // Outgoing
                value = value.negate();
            }

            return value;

        } else {
            // Without an account, or when the transfer carries no quantity for this mosaic, the
            // parent coin's value is returned.
            return super.getValue();
        }
    }


}
