/*
 * Base for Ark transaction builders. The constructor creates a Transaction for the given coin and
 * fills in its type, the fee for that type, the current slot time, version 1 and the coin's
 * address header as network. Subclasses fill in the other fields and expose the result through the
 * public field.
 */
package com.evrevia.core.coins.ark.arkecosystem.crypto.transactions.builder;

import com.evrevia.core.coins.ark.arkecosystem.crypto.configuration.Fee;
import com.evrevia.core.coins.ark.arkecosystem.crypto.enums.Types;
import com.evrevia.core.coins.ark.arkecosystem.crypto.transactions.Transaction;
import com.evrevia.core.coins.ark.arkecosystem.crypto.utils.Slot;
import com.evrevia.core.coins.families.ArkFamily;

public abstract class AbstractTransaction {

    public Transaction transaction;

    public AbstractTransaction(ArkFamily coinType) {
        transaction = new Transaction(coinType);
        // getType() is called here from the base constructor, before any subclass fields are set,
        // so an override must return a constant and must not read subclass state.
        transaction.type = getType();
        transaction.fee = Fee.get(getType());
        transaction.timestamp = Slot.time(coinType);
        transaction.version = 1;
        transaction.network = coinType.getAddressHeader();
    }

    abstract Types getType();

}
