package com.evrevia.core.wallet;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.messages.TxMessage;
import com.evrevia.core.wallet.transaction.AbstractTransaction;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * What to send and how: the family's request builds the transaction(s), the account completes
 * them (fees, inputs) and signs them with {@link #aesKey} when the keys are encrypted.
 */
public abstract class SendRequest<T extends AbstractTransaction, A extends AbstractAddress> {

    public static class Destination<A> {
        public final A to;
        public final Value amount;

        public Destination(A to, Value amount) {
            this.to = to;
            this.amount = amount;
        }
    }

    protected final CoinType type;
    protected List<Destination<A>> destinations = new ArrayList<>();

    /** Send the whole balance; the fee comes out of the amount. */
    public boolean emptyWallet = false;
    /** The key that decrypts the account's keys, if they are encrypted. */
    @Nullable public KeyParameter aesKey;
    public boolean signTransaction = true;
    @Nullable public TxMessage txMessage;
    @Nullable public BigInteger destinationTag;
    @Nullable public String invoiceID;
    /** May spend outputs that are not confirmed yet. */
    public boolean useUnsafeOutputs = false;

    private ArrayList<T> mTxs = new ArrayList<>();
    @Nullable private Value mBaseFee;
    @Nullable private BigInteger mGasLimit;
    @Nullable private BigInteger mNonce;
    @Nullable private String mPaymentId;
    /**
     * Until set, getTx and getTxs hide the transactions unless called with evenIfIncomplete.
     */
    private boolean mCompleted = false;

    protected SendRequest(CoinType type) {
        this.type = Preconditions.checkNotNull(type);
    }

    public CoinType getType() {
        return type;
    }

    public void setTransaction(T tx) {
        // Replaces any earlier transactions with this single one.
        mTxs = new ArrayList<>();
        mTxs.add(Preconditions.checkNotNull(tx));
    }

    public void setTransactions(ArrayList<T> txs) {
        // Copied, so later changes to the caller's list do not reach the request.
        mTxs = new ArrayList<>(txs);
    }

    /** The (first) transaction once the request is completed, else null. */
    @Nullable
    public T getTx() {
        return getTx(false);
    }

    @Nullable
    public T getTx(boolean evenIfIncomplete) {
        // An empty list gives null even when incomplete transactions are asked for.
        if ((!mCompleted && !evenIfIncomplete) || mTxs.isEmpty()) {
            return null;
        }
        return mTxs.get(0);
    }

    /** The transactions once the request is completed, else an empty list. */
    public ArrayList<AbstractTransaction> getTxs() {
        return getTxs(false);
    }

    public ArrayList<AbstractTransaction> getTxs(boolean evenIfIncomplete) {
        if (!mCompleted && !evenIfIncomplete) {
            return new ArrayList<>();
        }
        // A copy: changes to it do not reach the request.
        return new ArrayList<AbstractTransaction>(mTxs);
    }

    /** The fee (per byte, gas price or flat, as the coin's fee policy says); the coin's default if none was set. */
    public Value getBaseFee() {
        // The coin's default is read on every call, so a later setBaseFee takes over.
        return mBaseFee != null ? mBaseFee : type.getFeeValue();
    }

    public void setBaseFee(Value baseFee) {
        mBaseFee = baseFee;
    }

    @Nullable
    public BigInteger getGasLimit() {
        return mGasLimit;
    }

    public void setGasLimit(@Nullable BigInteger gasLimit) {
        mGasLimit = gasLimit;
    }

    /** The nonce set with setNonce, or null to use the account's next one. */
    @Nullable
    public BigInteger getNonce() {
        return mNonce;
    }

    public void setNonce(@Nullable BigInteger nonce) {
        mNonce = nonce;
    }

    @Nullable
    public String getPaymentId() {
        return mPaymentId;
    }

    public void setPaymentId(@Nullable String paymentId) {
        mPaymentId = paymentId;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    public boolean isEmptyWallet() {
        return emptyWallet;
    }

    /**
     * Makes the request incomplete again for the given chain state (a new fee): the family's resetImpl rebuilds or
     * drops its transactions, or keeps them for its account to complete again.
     */
    public void reset(ChainContext context) {
        // Cleared before resetImpl, so getTx and getTxs return nothing until the request is
        // completed again.
        mCompleted = false;
        resetImpl(context);
    }

    protected abstract void resetImpl(ChainContext context);
}
