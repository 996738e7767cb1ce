package com.evrevia.core.wallet.families.cryptonote;

import com.evrevia.core.Preconditions;
import com.evrevia.core.coins.Value;
import com.evrevia.core.exceptions.AddressMalformedException;
import com.evrevia.core.wallet.ChainContext;
import com.evrevia.core.wallet.SendRequest;

import java.util.List;

import javax.annotation.Nullable;

import mjson.Json;

import org.bouncycastle.util.encoders.Hex;

/**
 * A Monero payment: the destinations, then the unsigned transactions that the server builds for them (their
 * construction data, shown as a CnTransaction until CnAccount signs them).
 */
public class CnSendRequest extends SendRequest<CnTransaction, CnAddress> {
    @Nullable private Json mUnsignedTxData;

    private CnSendRequest(CnAccount from, CnAddress to, @Nullable Value amount, @Nullable byte[] paymentId) {
        super(from.getCoinType());
        Preconditions.checkState(from.getCoinType().equals(to.getCoinType()), "Incompatible destination address coin type");
        Preconditions.checkState(amount == null || to.getCoinType().equals(amount.type), "Incompatible sending amount coin type");
        // An empty-wallet request has no amount and gets zero here; the emptyWallet flag, not this
        // value, decides what is sent.
        destinations.add(new Destination<>(to, amount == null ? from.getCoinType().value(0L) : amount));
        if (paymentId != null) {
            // The payment id is kept as hex text.
            setPaymentId(Hex.toHexString(paymentId));
        }
    }

    /** Everything the account holds, less the fee, to one address. */
    public static CnSendRequest emptyWallet(CnAccount from, CnAddress to, @Nullable byte[] paymentId) {
        CnSendRequest request = new CnSendRequest(from, to, null, paymentId);
        request.emptyWallet = true;
        return request;
    }

    public static CnSendRequest to(CnAccount from, CnAddress to, Value amount, @Nullable byte[] paymentId) {
        return new CnSendRequest(from, to, Preconditions.checkNotNull(amount), paymentId);
    }

    public List<Destination<CnAddress>> getDestinations() {
        return destinations;
    }

    /** The server's unsigned transactions (an array of {fee, construction_data}). */
    public void setUnsignedTxData(CnAccount account, Json unsignedTxData) throws AddressMalformedException {
        // The transaction is built first: if it throws AddressMalformedException, the previous
        // unsigned data stays.
        setTransaction(new CnTransaction(account, type, unsignedTxData));
        mUnsignedTxData = unsignedTxData;
    }

    @Nullable
    public Json getUnsignedTxData() {
        return mUnsignedTxData;
    }

    @Override
    protected void resetImpl(ChainContext context) {
        // A reset drops the server's unsigned transactions; setUnsignedTxData has to supply them
        // again.
        mUnsignedTxData = null;
    }
}
