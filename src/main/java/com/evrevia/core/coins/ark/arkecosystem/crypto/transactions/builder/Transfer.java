/*
 * Builds an Ark transfer. Each setter writes one field of the inherited transaction and returns
 * this, so calls can be chained. The fixed TRANSFER type also picks the fee that the base
 * constructor looks up.
 */
package com.evrevia.core.coins.ark.arkecosystem.crypto.transactions.builder;

import com.evrevia.core.coins.ark.arkecosystem.crypto.enums.Types;
import com.evrevia.core.coins.families.ArkFamily;

public class Transfer extends AbstractTransaction {

    public Transfer(ArkFamily coinType) {
        super(coinType);
    }


    public Transfer recipient(String recipientId) {
        super.transaction.recipientId = recipientId;
        return this;
    }

    /**
     * Widens the int to long and hands it to the long overload, so amount(5) stores 5L; a negative
     * int stays negative.
     */
    public Transfer amount(int satoshi) {
        return amount((long) satoshi);
    }

    public Transfer amount(long satoshi) {
        super.transaction.amount = satoshi;
        return this;
    }

    public Transfer vendorField(String vendorField) {
        super.transaction.vendorField = vendorField;
        return this;
    }


    @Override
    public Types getType() {
        return Types.TRANSFER;
    }

}
