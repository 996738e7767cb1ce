package com.evrevia.core.exchange.shapeshift.data;

import com.evrevia.core.coins.CoinID;
import com.evrevia.core.coins.CoinType;
import com.evrevia.core.coins.Value;
import com.evrevia.core.wallet.AbstractAddress;

import java.math.RoundingMode;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * The state of an exchange, from the reply of "txStat/{deposit address}":
 * {status:"no_deposits|received|complete|failed", address?, incomingCoin?, withdraw?, outgoingCoin?,
 * outgoingType?, transaction?, orderId?, error?}.
 */
public final class ShapeShiftTxStatus extends ShapeShiftBase {
    public enum Status {NO_DEPOSITS, RECEIVED, COMPLETE, FAILED, UNKNOWN}

    public final Status status;
    /** The deposit address. */
    public final AbstractAddress address;
    /** The address the exchange sent the withdrawal to. */
    public final AbstractAddress withdraw;
    public final Value incomingValue;
    public final Value outgoingValue;
    /** The withdrawal transaction. */
    public final String transactionId;
    public final String orderId;

    /**
     * Built by the app, not read from a reply. errorMessage is null unless this records an error.
     */
    public ShapeShiftTxStatus(String exchange, Status status, AbstractAddress address, AbstractAddress withdraw,
                              Value incomingValue, Value outgoingValue, String transactionId, String orderId,
                              String errorMessage) {
        super(exchange, errorMessage);
        this.status = status;
        this.address = address;
        this.withdraw = withdraw;
        this.incomingValue = incomingValue;
        this.outgoingValue = outgoingValue;
        this.transactionId = transactionId;
        this.orderId = orderId;
    }

    /**
     * An unknown status is UNKNOWN, or FAILED in an error reply.
     *
     * @param depositType the type of the coins sent to the exchange
     * @param orderId the order asked about, kept when the reply names none
     */
    public ShapeShiftTxStatus(JSONObject data, CoinType depositType, @Nullable String orderId) throws ShapeShiftException {
        super(data);
        // Unlike the other replies, an error reply is still parsed, so status and orderId are set
        // alongside isError.
        try {
            // A missing status reads as "" and falls to the default case.
            status = parseStatus(data.optString("status"), isError);
            address = data.has("address") ? depositType.newAddress(data.getString("address")) : null;
            incomingValue = data.has("incomingCoin") ? coins(depositType, data, "incomingCoin", RoundingMode.DOWN) : null;
            // This must be read before withdraw and outgoingCoin, which use it. Either of those
            // without outgoingType throws, and the reply is rejected.
            CoinType outgoingType = data.has("outgoingType") ? CoinID.typeFromSymbol(data.getString("outgoingType")) : null;
            withdraw = data.has("withdraw") ? outgoingType.newAddress(data.getString("withdraw")) : null;
            outgoingValue = data.has("outgoingCoin") ? coins(outgoingType, data, "outgoingCoin", RoundingMode.DOWN) : null;
            transactionId = data.optString("transaction", null);
            // The reply's order id wins; otherwise the one asked about is kept.
            this.orderId = data.optString("orderId", orderId);
        } catch (Exception e) {
            throw new ShapeShiftException("Could not parse object", e);
        }
    }

    private static Status parseStatus(String status, boolean isError) {
        switch (status) {
            case "no_deposits": return Status.NO_DEPOSITS;
            case "received": return Status.RECEIVED;
            case "complete": return Status.COMPLETE;
            case "failed": return Status.FAILED;
            // An unknown status counts as FAILED when the reply is an error.
            default: return isError ? Status.FAILED : Status.UNKNOWN;
        }
    }
}
