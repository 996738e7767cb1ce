/*
 * Creates Ripple send requests whose transaction is built once in a factory method from the
 * wallet's current sequence and the request's base fee. to sends a given amount after checking
 * that wallet, destination and amount share one coin type. empty sends the balance minus the base
 * fee and throws when nothing would be left.
 */
package com.evrevia.core.wallet.families.ripple;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.InsufficientMoneyException;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;
import com.evrevia.core.wallet.WalletAccount;

import java.math.BigInteger;

public class RippleSendRequest extends SendRequest<RippleTransaction, RippleAddress> {

    protected RippleSendRequest( CoinType type) {
        super(type);
    }


    /**
     * Left empty because both factories set the finished transaction directly, so a reset does not
     * rebuild it.
     */
    @Override
    protected void resetImpl(ChainContext context) { }

    public static RippleSendRequest to( RippleWallet from,  RippleAddress to, Value amount, byte[] extraData) {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState( fromType.equals(to.getCoinType()),
                                    "Incompatible destination address coin type");
        Preconditions.checkState( to.getCoinType().equals(amount.type),
                                "Incompatible sending amount coin type");

        RippleSendRequest request = new RippleSendRequest(from.getCoinType());

        BigInteger sequence = getSequence(from);
        RippleTransaction transaction = new RippleTransaction(from, to, amount, request.getBaseFee(), sequence);
        request.setTransaction(transaction);

        return request;
    }

    public static RippleSendRequest empty(RippleWallet from,  RippleAddress to, byte[] extraData) throws WalletAccount.WalletAccountException {
        CoinType fromType = from.getCoinType();
        Preconditions.checkState( fromType.equals(to.getCoinType()), "Incompatible destination address coin type");

        RippleSendRequest request = new RippleSendRequest(from.getCoinType());

        BigInteger sequence = getSequence(from);
        // For example, a balance of 20 with a base fee of 0.00001 sends 19.99999; a balance at or
        // below the fee gives zero or less and throws below.
        Value amount = from.getBalance().subtract(request.getBaseFee());

        if (amount.signum() <= 0) {
            throw new WalletAccount.WalletAccountException(
                    new InsufficientMoneyException( amount, from.getDescriptionOrCoinName() ));
        }
        RippleTransaction transaction = new RippleTransaction(from, to, amount, request.getBaseFee(), sequence);
        request.setTransaction(transaction);

        return request;
    }

    /**
     * Both factories read the sequence from the wallet at creation time, so the request reflects
     * the wallet's state at that moment.
     */
    private static BigInteger getSequence( RippleWallet from) {

        return from.getSequence();
    }

}
