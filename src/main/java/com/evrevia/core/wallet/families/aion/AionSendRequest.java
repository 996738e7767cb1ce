package com.evrevia.core.wallet.families.aion;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;

import java.math.BigInteger;
import java.util.ArrayList;

import javax.annotation.Nullable;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment from an Aion account. The transaction is built once the energy limit is known
 * ({@link #updateGasLimit}), with the base fee as energy price and the request's nonce (the account's next one
 * if none is set).
 */
public class AionSendRequest extends SendRequest<AionTransaction, AionAddress> {
    private AionFamilyWallet mAccount;
    private AionAddress mTo;
    @Nullable private Value mAmount;
    @Nullable private byte[] mData;

    protected AionSendRequest(CoinType type) {
        super(type);
    }

    /**
     * Shared by both factories: destination must not be null; amount is null only for an
     * empty-wallet request, whose amount is worked out in updateGasLimit.
     */
    private static AionSendRequest create(AionFamilyWallet from, AionAddress destination, @Nullable Value amount,
                                          @Nullable byte[] contractData) {
        AionSendRequest request = new AionSendRequest(from.getCoinType());
        request.mAccount = from;
        request.mTo = Preconditions.checkNotNull(destination);
        request.mAmount = amount;
        request.mData = contractData;
        return request;
    }

    public static AionSendRequest to(AionFamilyWallet from, AionAddress destination, Value amount,
                                     @Nullable byte[] contractData) {
        // The amount must be in the sending wallet's own coin; a value of another coin is refused
        // here, not at build time.
        Preconditions.checkArgument(amount.isOfType(from.getCoinType()), "Amount is not in " + from.getCoinType().getId());
        return create(from, destination, amount, contractData);
    }

    /** Sends the whole balance less the fee. */
    public static AionSendRequest emptyWallet(AionFamilyWallet from, AionAddress destination,
                                              @Nullable byte[] contractData) {
        AionSendRequest request = create(from, destination, null, contractData);
        request.emptyWallet = true;
        return request;
    }

    /** The call that eth_estimateGas gets, as for Ethereum (an empty-wallet request is estimated with value 0). */
    public JSONObject getJsonDetails() throws JSONException {
        // An empty-wallet amount depends on the fee being estimated, so the estimate is asked with
        // value 0 instead.
        Value value = emptyWallet ? type.zeroCoin() : mAmount;
        return new JSONObject()
                .put("from", mAccount.getReceiveAddress().toString())
                .put("to", mTo.toString())
                .put("value", "0x" + value.getBigInt().toString(16))
                .put("data", "0x" + (mData != null ? Hex.toHexString(mData) : ""))
                .put("gasPrice", "0x" + getBaseFee().getBigInt().toString(16));
    }

    /** Sets the energy limit and builds the (unsigned) transaction with it. */
    public void updateGasLimit(BigInteger gasLimit) {
        setGasLimit(gasLimit);
        Value amount = mAmount;
        if (emptyWallet) {
            // Balance less energy price times limit: balance 10, price 2, limit 3 gives 4; a fee
            // above the balance gives 0, never a negative amount.
            Value rest = mAccount.getBalance().subtract(getBaseFee().multiply(gasLimit));
            amount = rest.signum() > 0 ? rest : type.zeroCoin();
        }
        // A nonce set on the request wins over the account's next one.
        BigInteger nonce = getNonce() != null ? getNonce() : mAccount.getNonce();
        setTransaction(new AionTransaction(mAccount, mAccount.getReceiveAddress(), mTo, amount, nonce, getBaseFee(),
                gasLimit, mData));
    }

    /** Drops the built transaction: it is built again when the request is completed. */
    @Override
    protected void resetImpl(ChainContext context) {
        // Clears the transaction list, so an old build is never sent after a reset.
        setTransactions(new ArrayList<>());
    }
}
