package com.evrevia.core.wallet.families.ethereum;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.coins.eth.Transaction;
import com.evrevia.core.coins.families.EthFamily;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;

import java.math.BigInteger;
import java.util.ArrayList;

import javax.annotation.Nullable;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment (or contract call) from an Ethereum account. The transaction is built once the gas limit is known
 * ({@link #updateGasLimit}), with the base fee as gas price (the coin's default fee if none is set), the
 * request's nonce (the account's next one if none is set) and the coin's EIP-155 chain id.
 */
public class EthSendRequest extends SendRequest<EthTransaction, EthAddress> {
    private EthFamilyWallet mAccount;
    private EthAddress mTo;
    @Nullable private Value mAmount;
    @Nullable private byte[] mData;

    protected EthSendRequest(CoinType type) {
        super(type);
    }

    private static EthSendRequest create(EthFamilyWallet from, EthAddress destination, @Nullable Value amount,
                                         @Nullable byte[] contractData) {
        EthSendRequest request = new EthSendRequest(from.getCoinType());
        request.mAccount = from;
        // A destination is required. The amount is null only for an empty-wallet request, whose
        // amount comes from getAmount.
        request.mTo = Preconditions.checkNotNull(destination);
        request.mAmount = amount;
        request.mData = contractData;
        return request;
    }

    public static EthSendRequest to(EthFamilyWallet from, EthAddress destination, Value amount,
                                    @Nullable byte[] contractData) {
        Preconditions.checkArgument(amount.isOfType(from.getCoinType()), "Amount is not in " + from.getCoinType().getId());
        return create(from, destination, amount, contractData);
    }

    /** Sends the whole balance less the fee. */
    public static EthSendRequest emptyWallet(EthFamilyWallet from, EthAddress destination,
                                             @Nullable byte[] contractData) {
        EthSendRequest request = create(from, destination, null, contractData);
        request.emptyWallet = true;
        return request;
    }

    private Value getGasPrice() {
        // A base fee on the request overrides the coin's default. The same price is used for the
        // estimate and for the transaction.
        return getBaseFee() != null ? getBaseFee() : type.getFeeValue();
    }

    private Value getAmount(BigInteger gasLimit) {
        if (!emptyWallet) {
            return mAmount;
        }
        // Example: balance 1 ETH, gas price 20 gwei, gas limit 21000 gives a fee of 0.00042 and
        // sends 0.99958. If the fee is the whole balance or more, zero is sent and
        // completeTransaction rejects the request.
        Value rest = mAccount.getBalance().subtract(getGasPrice().multiply(gasLimit));
        return rest.signum() > 0 ? rest : type.zeroCoin();
    }

    /**
     * The call that eth_estimateGas gets: from, to, value and gasPrice in "0x" hex, data in hex without "0x"
     * (an empty-wallet request is estimated with value 0).
     */
    public JSONObject getJsonDetails() throws JSONException {
        // An empty-wallet amount depends on the gas limit being estimated, so the estimate uses
        // value 0.
        Value value = emptyWallet ? type.zeroCoin() : mAmount;
        return new JSONObject()
                .put("from", mAccount.getReceiveAddress().toString())
                .put("to", mTo.toString())
                .put("value", "0x" + value.getBigInt().toString(16))
                .put("data", "0x" + (mData != null ? Hex.toHexString(mData) : ""))
                .put("gasPrice", "0x" + getGasPrice().getBigInt().toString(16));
    }

    /** Sets the gas limit and builds the (unsigned) transaction with it. */
    public void updateGasLimit(BigInteger gasLimit) {
        setGasLimit(gasLimit);
        // A nonce set on the request wins; otherwise the account's next one is used.
        BigInteger nonce = getNonce() != null ? getNonce() : mAccount.getNonce();
        Transaction tx = new Transaction(nonce, getGasPrice().getBigInt(), gasLimit, mTo.getHexString(),
                getAmount(gasLimit).getBigInt(), mData, ((EthFamily) type).getChainId());
        setTransaction(new EthTransaction(mAccount, tx));
    }

    /** Drops the built transaction: it is built again when the request is completed. */
    @Override
    protected void resetImpl(ChainContext context) {
        // Dropping the transaction makes the next completion build it again with fresh gas, nonce
        // and amount.
        setTransactions(new ArrayList<>());
    }
}
