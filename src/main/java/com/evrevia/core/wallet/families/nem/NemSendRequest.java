/*
 * Builds a completed NEM send request in one call. The to method checks that the wallet, the
 * destination and the amount share a coin type, computes the fee, builds the transfer transaction
 * from the wallet's public key and wraps it for the request. resetImpl has nothing to do because
 * the transaction is finished when the request is created.
 */
package com.evrevia.core.wallet.families.nem;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.nem.Transaction;
import com.evrevia.core.coins.nem.TransferTransaction;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;

import java.math.BigInteger;
import java.util.HashMap;

import org.bouncycastle.util.encoders.Hex;

public class NemSendRequest extends SendRequest<NemTransaction, NemAddress> {

    protected NemSendRequest(CoinType type) {
        super(type);
    }
    @Override
    protected void resetImpl(ChainContext context) {

    }

    public static NemSendRequest to(NemWallet from, NemAddress to, Value amount, HashMap<Mosaic, Value> mosaics, TxMessage message, boolean useAllFunds) throws WalletAccount.WalletAccountException {

        CoinType fromType = from.getCoinType();
        Preconditions.checkState(fromType.equals(to.getCoinType()), "Incompatible destination address coin type");

        Preconditions.checkState(to.getCoinType().equals(amount.type), "Incompatible sending amount coin type");
        if (message != null) {

            Preconditions.checkState(message instanceof NemTxMessage, "Incompatible message type");

        }


        NemSendRequest request = new NemSendRequest(from.getCoinType());


        // The fee depends on the amount, the message payload and the mosaics, and it is computed
        // from the amount before any fee is taken out.
        long fee = TransferTransaction.computeTxFee(amount,(message != null) ? ((NemTxMessage) message).getPayload() : null, mosaics);

        // Spending all funds takes the fee out of the amount, so 1,000,000 raw units with fee
        // 50,000 send 950,000. A result below zero is reported as insufficient money.
        if (useAllFunds) {
            amount = amount.subtract(BigInteger.valueOf(fee));
        }

        if (amount.signum() < 0) {
            throw new WalletAccount.WalletAccountException(new InsufficientMoneyException(amount, from.getDescriptionOrCoinName()));
        }


        Transaction tx = TransferTransaction.createTransaction(Hex.decode(from.getPublicKeySerialized()), to, amount, ((NemTxMessage) message), mosaics);

        NemTransaction nemTransaction = new NemTransaction(from, from.getCoinType(), tx);

        request.setTransaction(nemTransaction);
        request.setCompleted(true);



        return request;

    }
}
